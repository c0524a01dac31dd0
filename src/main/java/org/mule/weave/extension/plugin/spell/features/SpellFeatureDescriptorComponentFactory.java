/*
 * Gives Spell projects a feature descriptor as a singleton factory. It applies only to projects
 * carrying the Spell nature from SpellProjectInitializer.
 */
package org.mule.weave.extension.plugin.spell.features;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponent;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.spell.project.SpellProjectInitializer;

@Singleton
public class SpellFeatureDescriptorComponentFactory implements FeatureDescriptorComponentFactory {

  public boolean applies(Project project) {
    return project.hasNature(SpellProjectInitializer.SPELL_NATURE);
  }

  @Override
  public FeatureDescriptorComponent create(Project project) {
    // The descriptor is built with no features at all.
    return new FeatureDescriptorComponent();
  }
}
