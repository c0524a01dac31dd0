/*
 * Registers, as a singleton, the factory for WeaveSampleDataResourcesService. Each create call
 * returns a new scenario-based service whose context still has to be injected before it is used.
 */
package org.mule.weave.extension.plugin.services.sample;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveServiceFactory;
import org.mule.weave.extension.api.services.sample.WeaveSampleDataResourcesService;

@Singleton
public class SampleDataResourcesBasedOnWeaveScenariosServiceFactory implements WeaveServiceFactory<WeaveSampleDataResourcesService> {

  @Override
  public Class<? super WeaveSampleDataResourcesService> associatedType() {
    return WeaveSampleDataResourcesService.class;
  }

  @Override
  public WeaveSampleDataResourcesService create(Project project) {
    return new SampleDataResourcesBasedOnWeaveScenariosService();
  }
}
