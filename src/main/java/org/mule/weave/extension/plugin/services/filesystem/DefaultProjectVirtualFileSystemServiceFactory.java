/*
 * Registers DefaultProjectVirtualFileSystemService as the implementation created for the
 * ProjectVirtualFileSystemService type.
 */
package org.mule.weave.extension.plugin.services.filesystem;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveServiceFactory;
import org.mule.weave.extension.api.services.filesystem.ProjectVirtualFileSystemService;

@Singleton
public class DefaultProjectVirtualFileSystemServiceFactory implements WeaveServiceFactory<ProjectVirtualFileSystemService> {
    @Override
    public Class<? super ProjectVirtualFileSystemService> associatedType() {
        return ProjectVirtualFileSystemService.class;
    }

    /**
     * The project argument is unused. Every call builds a new service, and each one needs its own
     * injectContext before it can resolve files.
     */
    @Override
    public ProjectVirtualFileSystemService create(Project project) {
        return new DefaultProjectVirtualFileSystemService();
    }
}
