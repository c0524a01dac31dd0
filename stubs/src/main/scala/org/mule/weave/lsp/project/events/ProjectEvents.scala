// Stand-in for the language server's project events (org.mule.weave.lsp.project.events).
package org.mule.weave.lsp.project.events

import org.mule.weave.extension.api.component.dependency.DependencyArtifact
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.utils.{Event, EventHandler, EventType}

trait OnProjectStarted extends EventHandler {
  def onProjectStarted(projectMetadata: ProjectMetadata): Unit
}

trait OnProjectStopped extends EventHandler {
  def onProjectStopped(projectMetadata: ProjectMetadata): Unit
}

trait OnProjectStructureChanged extends EventHandler {
  def onProjectStructureChanged(previous: WeaveProjectStructure, current: WeaveProjectStructure): Unit
}

trait OnSettingsChanged extends EventHandler {
  def onSettingsChanged(modifiedSettingsName: Array[String]): Unit
}

trait OnDependencyArtifactResolved extends EventHandler {
  def onArtifactsResolved(artifacts: Array[DependencyArtifact]): Unit
}

trait OnDependencyArtifactRemoved extends EventHandler {
  def onArtifactsRemoved(artifacts: Array[DependencyArtifact]): Unit
}

class ProjectStartedEvent(val projectMetadata: ProjectMetadata) extends Event {
  override type T = OnProjectStarted

  override def getType: EventType[OnProjectStarted] = ProjectStartedEvent.PROJECT_STARTED

  override def dispatch(handler: OnProjectStarted): Unit = handler.onProjectStarted(projectMetadata)
}

object ProjectStartedEvent {
  val PROJECT_STARTED: EventType[OnProjectStarted] = new EventType[OnProjectStarted]("PROJECT_STARTED")
}

class ProjectStoppedEvent(val projectMetadata: ProjectMetadata) extends Event {
  override type T = OnProjectStopped

  override def getType: EventType[OnProjectStopped] = ProjectStoppedEvent.PROJECT_STOPPED

  override def dispatch(handler: OnProjectStopped): Unit = handler.onProjectStopped(projectMetadata)
}

object ProjectStoppedEvent {
  val PROJECT_STOPPED: EventType[OnProjectStopped] = new EventType[OnProjectStopped]("PROJECT_STOPPED")
}

class ProjectStructureChangedEvent(val previous: WeaveProjectStructure, val current: WeaveProjectStructure) extends Event {
  override type T = OnProjectStructureChanged

  override def getType: EventType[OnProjectStructureChanged] = ProjectStructureChangedEvent.PROJECT_STRUCTURE_CHANGED

  override def dispatch(handler: OnProjectStructureChanged): Unit = handler.onProjectStructureChanged(previous, current)
}

object ProjectStructureChangedEvent {
  val PROJECT_STRUCTURE_CHANGED: EventType[OnProjectStructureChanged] = new EventType[OnProjectStructureChanged]("PROJECT_STRUCTURE_CHANGED")
}

class SettingsChangedEvent(val modifiedSettingsName: Array[String]) extends Event {
  override type T = OnSettingsChanged

  override def getType: EventType[OnSettingsChanged] = SettingsChangedEvent.SETTINGS_CHANGED

  override def dispatch(handler: OnSettingsChanged): Unit = handler.onSettingsChanged(modifiedSettingsName)
}

object SettingsChangedEvent {
  val SETTINGS_CHANGED: EventType[OnSettingsChanged] = new EventType[OnSettingsChanged]("SETTINGS_CHANGED")
}

class DependencyArtifactResolvedEvent(val artifacts: Array[DependencyArtifact]) extends Event {
  override type T = OnDependencyArtifactResolved

  override def getType: EventType[OnDependencyArtifactResolved] = DependencyArtifactResolvedEvent.ARTIFACT_RESOLVED

  override def dispatch(handler: OnDependencyArtifactResolved): Unit = handler.onArtifactsResolved(artifacts)
}

object DependencyArtifactResolvedEvent {
  val ARTIFACT_RESOLVED: EventType[OnDependencyArtifactResolved] = new EventType[OnDependencyArtifactResolved]("ARTIFACT_RESOLVED")
}

class DependencyArtifactRemovedEvent(val artifacts: Array[DependencyArtifact]) extends Event {
  override type T = OnDependencyArtifactRemoved

  override def getType: EventType[OnDependencyArtifactRemoved] = DependencyArtifactRemovedEvent.ARTIFACT_REMOVED

  override def dispatch(handler: OnDependencyArtifactRemoved): Unit = handler.onArtifactsRemoved(artifacts)
}

object DependencyArtifactRemovedEvent {
  val ARTIFACT_REMOVED: EventType[OnDependencyArtifactRemoved] = new EventType[OnDependencyArtifactRemoved]("ARTIFACT_REMOVED")
}
