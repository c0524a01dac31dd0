// Stand-in for the language server's workspace service (org.mule.weave.lsp.services): commands, configuration and watched files.
package org.mule.weave.lsp.services

import java.util.concurrent.{CompletableFuture, CopyOnWriteArrayList}

import org.eclipse.lsp4j.{DidChangeConfigurationParams, DidChangeWatchedFilesParams, DidChangeWorkspaceFoldersParams, ExecuteCommandParams}
import org.eclipse.lsp4j.services.WorkspaceService
import org.mule.weave.lsp.commands.CommandManagerService
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.{ProjectKind, Settings}
import org.mule.weave.lsp.project.events.SettingsChangedEvent
import org.mule.weave.lsp.services.events.FileChangedEvent
import org.mule.weave.lsp.utils.URLUtils

import scala.jdk.CollectionConverters._

class DataWeaveWorkspaceService(client: DataWeaveProtocolClient, jobManagerService: JobManagerService,
                                commandManagerService: CommandManagerService, listener: WorkspaceServiceListener) extends WorkspaceService {

  private val kinds = new CopyOnWriteArrayList[ProjectKind]()

  def onProjectKindCreated(projectKind: ProjectKind, contributor: WorkspaceServiceContributor): Unit = kinds.add(projectKind)

  def onProjectKindRemoved(projectKind: ProjectKind): Unit = kinds.remove(projectKind)

  override def executeCommand(params: ExecuteCommandParams): CompletableFuture[AnyRef] = commandManagerService.execute(params)

  /** Each project's settings take the new values; projects with changes get a SettingsChangedEvent. */
  override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {
    kinds.forEach(kind => kind.projectMetadata().settings() match {
      case settings: Settings =>
        val changed = settings.update(params.getSettings)
        if (changed.nonEmpty) kind.eventBus().fire(new SettingsChangedEvent(changed))
      case _ =>
    })
    listener.didChangeConfiguration(params)
  }

  /** Each change goes to the projects whose folder holds the file. */
  override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit =
    params.getChanges.asScala.foreach(change => kinds.forEach(kind =>
      if (URLUtils.isChildOf(change.getUri, kind.projectMetadata().home()))
        kind.eventBus().fire(new FileChangedEvent(change.getUri, change.getType))))

  override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = listener.didChangeWorkspaceFolders(params)
}
