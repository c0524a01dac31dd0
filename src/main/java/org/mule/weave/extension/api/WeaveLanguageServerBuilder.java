package org.mule.weave.extension.api;

import org.eclipse.lsp4j.services.LanguageServer;

/**
 * Builds a language server embedded in another tool. fileScheme and textDocumentTranslator go
 * together.
 */
public interface WeaveLanguageServerBuilder {

    WeaveLanguageServerBuilder withId(String id);

    WeaveLanguageServerBuilder supportsCodeLenses(Boolean codeLenses);

    WeaveLanguageServerBuilder supportsCodeActions(Boolean codeActions);

    WeaveLanguageServerBuilder fileScheme(String scheme);

    WeaveLanguageServerBuilder textDocumentTranslator(TextDocumentTranslator textDocumentTranslator);

    LanguageServer build();

    /**
     * Maps the uri of a document in the custom file scheme to the uri of the project file.
     */
    interface TextDocumentTranslator {
        String translate(String uri);
    }
}
