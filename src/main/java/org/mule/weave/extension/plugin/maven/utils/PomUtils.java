/*
 * Locates the pom.xml file directly inside a project's root directory, given either a platform
 * project or its home folder.
 */
package org.mule.weave.extension.plugin.maven.utils;

import java.io.File;
import java.nio.file.Path;

import org.mule.dx.platform.api.project.Project;

public class PomUtils {
    public static File getPom(Project project) {
        return new File(Path.of(project.getLocation()).toFile(), "pom.xml");
    }

    public static File getPom(File projectHome) {
        return new File(projectHome, "pom.xml");
    }
}
