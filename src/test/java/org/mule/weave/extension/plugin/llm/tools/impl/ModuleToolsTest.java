/*
 * Runs the module and project metadata tools through the protocol service of a
 * LanguageTestProject. The project folder holds one module, text/Strings.dwl, and one main script.
 * The expected outputs show how documentation is converted, how untyped parameters are reported
 * and how module names come from paths under src.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.weave.extension.plugin.services.LanguageTestProject.write;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.plugin.services.LanguageTestProject;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.ExecuteToolRequest;
import org.mule.weave.lsp.extension.protocol.ExecuteToolResult;

class ModuleToolsTest {

    /**
     * Declares two functions, a variable and a type. shout carries AsciiDoc documentation with an
     * example block and a Labels line; join's second parameter and return type are left untyped.
     */
    private static final String MODULE = "%dw 2.0\n"
            + "/**\n * Shouts the text.\n *\n * === Example\n * [source,json]\n * ----\n * \"HI\"\n * ----\n * Labels: text, case\n */\n"
            + "fun shout(s: String): String = s\n"
            + "/** Joins the parts. */\n"
            + "fun join(parts: Array<String>, sep) = parts\n"
            + "var greeting = \"hi\"\n"
            + "type Name = String\n"
            + "---\nnull\n";

    @TempDir
    Path home;
    private String module;
    private DataWeaveProtocolService tools;

    @BeforeEach
    void open() throws Exception {
        // The value write returns is used both as the moduleUrl argument and as the expected
        // ModulePath.
        module = write(home, "src/text/Strings.dwl", MODULE);
        write(home, "src/main.dwl", "%dw 2.0\noutput application/json\n---\n{ a: payload.x }\n");
        // Each test gets a new project and so a new protocol service over its own temp folder.
        tools = new LanguageTestProject(home).injector.getInstance(DataWeaveProtocolService.class);
    }

    private ExecuteToolResult run(String tool, Map<String, Object> args) throws Exception {
        // Waits at most 10 seconds for the tool result.
        return tools.executeTool(new ExecuteToolRequest(tool, args)).get(10, TimeUnit.SECONDS);
    }

    @Test
    void moduleMetadataListsTheFunctionsOrAnswersTheUnknownUrl() throws Exception {
        ExecuteToolResult result = run("dataweave-get-module-metadata", Map.of("url", home.toUri().toString(), "moduleUrl", module));
        assertTrue(result.success());
        // Only the two functions are listed, in declaration order. The Labels line becomes labels,
        // while "=== Example" and the [source,json] block become Markdown "### Example" with a
        // json fence. An untyped parameter or return type shows as Any, and the messages are
        // joined before comparison.
        assertEquals("[\n"
                + "  {\n    'name':'shout',\n    'labels':['text','case'],\n"
                + "    'documentation':```Shouts the text.\n\n### Example\n```json\n\"HI\"\n```\nLabels: text, case```,\n"
                + "    'inputParams':[\n       's':```String```\n    ],\n    'returnType':```String```\n  },\n"
                + "  {\n    'name':'join',\n    'labels':[],\n    'documentation':```Joins the parts.```,\n"
                + "    'inputParams':[\n       'parts':```Array<String>```,\n       'sep':```Any```\n    ],\n    'returnType':```Any```\n  }\n"
                + "]", String.join("", result.messages()));

        // Same folder and file name pattern but a module that does not exist, which must fail and
        // echo the URL back.
        String unknown = module.replace("Strings", "Numbers");
        ExecuteToolResult error = run("dataweave-get-module-metadata", Map.of("url", home.toUri().toString(), "moduleUrl", unknown));
        assertFalse(error.success());
        assertTrue(error.messages()[0].startsWith("Invalid `moduleUrl`: `" + unknown + "`"), error.messages()[0]);
    }

    @Test
    void projectMetadataAnswersFoldersGuidelinesFormatsAndDeclarations() throws Exception {
        ExecuteToolResult result = run("dataweave-get-project-metadata", Map.of("url", home.toUri().toString()));
        assertTrue(result.success());
        String[] messages = result.messages();
        // Four messages in order: folders, guidelines, data formats, and module declarations.
        assertEquals(4, messages.length);
        // src is the only source folder and no test folder is found.
        assertEquals("{\"src_folders\" : [" + home.resolve("src").toFile().toURI() + "]\n, \"test_folders\" : []}", messages[0]);
        try (InputStream guidelines = getClass().getClassLoader().getResourceAsStream("dw-best-guidelines.md")) {
            // The guidelines message must equal the classpath resource byte for byte, decoded as
            // UTF-8.
            assertEquals(new String(guidelines.readAllBytes(), StandardCharsets.UTF_8), messages[1]);
        }
        assertTrue(messages[2].contains("'id': 'json',\n'mimeType': application/json,"), messages[2]);
        // The module name comes from the path under src: text/Strings.dwl becomes text::Strings
        // and main.dwl becomes main. Elements of every kind are listed in declaration order, each
        // followed by a comma.
        assertTrue(messages[3].contains("'ModuleNameIdentifier':'text::Strings'\n,'ModulePath':'" + module + "'\n,'ModuleElement':["
                + "{\n'Name':'shout'\n'Type':'Function'\n},\n{\n'Name':'join'\n'Type':'Function'\n},\n"
                + "{\n'Name':'greeting'\n'Type':'Variable'\n},\n{\n'Name':'Name'\n'Type':'Type'\n},\n]"), messages[3]);
        assertTrue(messages[3].contains("'ModuleNameIdentifier':'main'"), messages[3]);
    }
}
