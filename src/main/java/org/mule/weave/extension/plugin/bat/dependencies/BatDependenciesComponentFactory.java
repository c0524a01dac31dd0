/*
 * Supplies the dependency component for projects whose features include BAT of dependency-manager
 * kind. The component it returns resolves the BAT module list as Maven artifacts.
 */
package org.mule.weave.extension.plugin.bat.dependencies;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.dependency.BaseDependencyComponentFactory;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.common.DefaultDependencyComponent;
import org.mule.weave.lsp.project.WeaveArtifacts;

@Singleton
public class BatDependenciesComponentFactory implements BaseDependencyComponentFactory {

    /**
     * Matches only when the project reports the BAT dependency-manager feature, which
     * BatFeatureDescriptorComponentFactory declares for projects with the BAT nature.
     */
    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("BAT", FeatureKind.DEPENDENCY_MANAGER), project);
    }

    @Override
    public WeaveDependencyComponent create(Project project) {
        // A new component per project, seeded with the BAT module list instead of the native
        // module list that the default factory uses.
        return new DefaultDependencyComponent(WeaveArtifacts.BAT_MODULES());
    }
}
