/*
 * Event carrying the metadata of a project that has started.
 */
package org.mule.weave.extension.api.events;

import org.mule.weave.extension.api.project.ProjectMetadata;

public record ProjectStartedEvent(ProjectMetadata projectMetadata) {
}
