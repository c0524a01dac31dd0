/*
 * Declares two BAT features, project structure and dependency manager, for projects carrying the
 * BAT nature; the BAT structure and dependency factories test for these features.
 */
package org.mule.weave.extension.plugin.bat.features;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponent;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponentFactory;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.lsp.bat.BatConstants;

@Singleton
public class BatFeatureDescriptorComponentFactory implements FeatureDescriptorComponentFactory {
    
    /**
     * Keyed on the project nature, which BatProjectInitializer assigns when it finds a bat.yaml or
     * bat.yml file.
     */
    public boolean applies(Project project) {
        return project.hasNature(BatConstants.BAT_PROJECT_NATURE());
    }

    @Override
    public FeatureDescriptorComponent create(Project project) {
        // Both features share the name BAT and differ only in kind.
        return new FeatureDescriptorComponent(new Feature("BAT", FeatureKind.PROJECT_STRUCTURE), new Feature("BAT", FeatureKind.DEPENDENCY_MANAGER));
    }
}
