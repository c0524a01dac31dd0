// Stand-in for the language server's file-system events (org.mule.weave.lsp.vfs.events): libraries and project files.
package org.mule.weave.lsp.vfs.events

import org.mule.weave.lsp.utils.{Event, EventHandler, EventType}
import org.mule.weave.lsp.vfs.ArtifactVirtualFileSystem
import org.mule.weave.v2.editor.VirtualFile

trait OnLibrariesAdded extends EventHandler {
  def onLibrariesAdded(libraries: Array[ArtifactVirtualFileSystem]): Unit
}

trait OnLibrariesRemoved extends EventHandler {
  def onLibrariesRemoved(libraries: Array[ArtifactVirtualFileSystem]): Unit
}

trait OnProjectVirtualFileCreatedEvent extends EventHandler {
  def onVirtualFileCreated(vf: VirtualFile): Unit
}

trait OnProjectVirtualFileChangedEvent extends EventHandler {
  def onVirtualFileChanged(vf: VirtualFile): Unit
}

trait OnProjectVirtualFileDeletedEvent extends EventHandler {
  def onVirtualFileDeleted(vf: VirtualFile): Unit
}

class LibrariesAddedEvent(val libraries: Array[ArtifactVirtualFileSystem]) extends Event {
  override type T = OnLibrariesAdded

  override def getType: EventType[OnLibrariesAdded] = LibrariesAddedEvent.LIBRARIES_ADDED

  override def dispatch(handler: OnLibrariesAdded): Unit = handler.onLibrariesAdded(libraries)
}

object LibrariesAddedEvent {
  val LIBRARIES_ADDED: EventType[OnLibrariesAdded] = new EventType[OnLibrariesAdded]("LIBRARIES_ADDED")
}

class LibrariesRemovedEvent(val libraries: Array[ArtifactVirtualFileSystem]) extends Event {
  override type T = OnLibrariesRemoved

  override def getType: EventType[OnLibrariesRemoved] = LibrariesRemovedEvent.LIBRARIES_REMOVED

  override def dispatch(handler: OnLibrariesRemoved): Unit = handler.onLibrariesRemoved(libraries)
}

object LibrariesRemovedEvent {
  val LIBRARIES_REMOVED: EventType[OnLibrariesRemoved] = new EventType[OnLibrariesRemoved]("LIBRARIES_REMOVED")
}

class ProjectVirtualFileCreatedEvent(val vf: VirtualFile) extends Event {
  override type T = OnProjectVirtualFileCreatedEvent

  override def getType: EventType[OnProjectVirtualFileCreatedEvent] = ProjectVirtualFileCreatedEvent.VIRTUAL_FILE_CREATED

  override def dispatch(handler: OnProjectVirtualFileCreatedEvent): Unit = handler.onVirtualFileCreated(vf)
}

object ProjectVirtualFileCreatedEvent {
  val VIRTUAL_FILE_CREATED: EventType[OnProjectVirtualFileCreatedEvent] = new EventType[OnProjectVirtualFileCreatedEvent]("VIRTUAL_FILE_CREATED")
}

class ProjectVirtualFileChangedEvent(val vf: VirtualFile) extends Event {
  override type T = OnProjectVirtualFileChangedEvent

  override def getType: EventType[OnProjectVirtualFileChangedEvent] = ProjectVirtualFileChangedEvent.VIRTUAL_FILE_CHANGED

  override def dispatch(handler: OnProjectVirtualFileChangedEvent): Unit = handler.onVirtualFileChanged(vf)
}

object ProjectVirtualFileChangedEvent {
  val VIRTUAL_FILE_CHANGED: EventType[OnProjectVirtualFileChangedEvent] = new EventType[OnProjectVirtualFileChangedEvent]("VIRTUAL_FILE_CHANGED")
}

class ProjectVirtualFileDeletedEvent(val vf: VirtualFile) extends Event {
  override type T = OnProjectVirtualFileDeletedEvent

  override def getType: EventType[OnProjectVirtualFileDeletedEvent] = ProjectVirtualFileDeletedEvent.VIRTUAL_FILE_DELETED

  override def dispatch(handler: OnProjectVirtualFileDeletedEvent): Unit = handler.onVirtualFileDeleted(vf)
}

object ProjectVirtualFileDeletedEvent {
  val VIRTUAL_FILE_DELETED: EventType[OnProjectVirtualFileDeletedEvent] = new EventType[OnProjectVirtualFileDeletedEvent]("VIRTUAL_FILE_DELETED")
}
