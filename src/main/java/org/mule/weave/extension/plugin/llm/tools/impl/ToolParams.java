/*
 * Shared parameter keys that tools look up in LLMToolParams. URL_PARAM is read by every tool in
 * this package shown here, and CONTENT_PARAM is read by the preview tool.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

public class ToolParams {
    public static final String DOCUMENTATION_PARAM = "documentation";
    public static final String EXAMPLE_PARAM = "example";
    public static final String TYPE_EXPRESSION_PARAM = "typeExpression";
    public static final String NAME_PARAM = "name";
    public static final String CODE_PARAM = "code";
    public static final String OUTPUT_PARAM = "output";
    public static final String PROJECT_NAME = "projectName";
    public static final String PARAMETERS_PARAM = "parameters";
    public static final String GROUP_ID_PARAM = "groupId";
    /**
     * A project or file location.
     */
    public static final String URL_PARAM = "url";
    public static final String MODULE_URL_PARAM = "moduleUrl";
    /**
     * Holds the script text that the preview tool runs.
     */
    public static final String CONTENT_PARAM = "content";
    public static final String EXTENSION_PARAM = "extension";
}
