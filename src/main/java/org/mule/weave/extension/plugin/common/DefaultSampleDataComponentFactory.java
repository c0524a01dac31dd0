/*
 * Guice singleton factory that gives every project a DefaultSampleDataComponent rooted at the
 * project's location, since applies returns true unconditionally.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;

import java.io.File;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultSampleDataComponentFactory implements ComponentFactory<DefaultSampleDataComponent> {
    @Override
    public Class<? super DefaultSampleDataComponent> associatedType() {
        return DefaultSampleDataComponent.class;
    }

    public boolean applies(Project project) {
        return true;
    }

    @Override
    public DefaultSampleDataComponent create(Project project) {
        // The value from getLocation is used directly as a file-system path string.
        return new DefaultSampleDataComponent(new File(project.getLocation()));
    }
}
