// Stand-in for the language server's watched-file event (org.mule.weave.lsp.services.events).
package org.mule.weave.lsp.services.events

import org.eclipse.lsp4j.FileChangeType
import org.mule.weave.lsp.utils.{Event, EventHandler, EventType}

trait OnFileChanged extends EventHandler {
  def onFileChanged(uri: String, changeType: FileChangeType): Unit
}

class FileChangedEvent(val uri: String, val changeType: FileChangeType) extends Event {
  override type T = OnFileChanged

  override def getType: EventType[OnFileChanged] = FileChangedEvent.FILE_CHANGED_EVENT

  override def dispatch(handler: OnFileChanged): Unit = handler.onFileChanged(uri, changeType)
}

object FileChangedEvent {
  val FILE_CHANGED_EVENT: EventType[OnFileChanged] = new EventType[OnFileChanged]("FILE_CHANGED_EVENT")
}
