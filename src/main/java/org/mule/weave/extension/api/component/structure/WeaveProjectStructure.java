/*
 * Record of a project's modules; builder() starts the fluent builder that assembles them.
 */
package org.mule.weave.extension.api.component.structure;

public record WeaveProjectStructure(WeaveModuleStructure[] modules) {

    public static WeaveProjectStructureBuilder builder() {
        return new WeaveProjectStructureBuilder();
    }
}
