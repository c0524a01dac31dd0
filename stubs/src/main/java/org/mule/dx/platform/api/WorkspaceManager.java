// Stand-in for the host platform's workspace manager (org.mule.dx.platform.api): the projects added to the workspace.
package org.mule.dx.platform.api;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.dx.platform.api.project.Project;

@Singleton
public class WorkspaceManager {

    private final List<Project> projects = new CopyOnWriteArrayList<>();

    public List<Project> getProjects() {
        return projects;
    }

    public void addProject(Project project) {
        projects.add(project);
    }
}
