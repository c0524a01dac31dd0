package org.mule.weave.extension.api.project;

import java.io.File;

/**
 * The project folder and its settings.
 */
public interface ProjectMetadata {

    File home();

    WeaveProjectSettings settings();
}
