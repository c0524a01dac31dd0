// Stand-in for the language server's workspace-service delegate (org.mule.weave.lsp.services.delegate).
package org.mule.weave.lsp.services.delegate

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.{DidChangeConfigurationParams, DidChangeWatchedFilesParams, DidChangeWorkspaceFoldersParams, ExecuteCommandParams}
import org.eclipse.lsp4j.services.WorkspaceService

/** Forwards every workspace call to the current delegate. */
class WorkspaceServiceDelegate extends WorkspaceService {
  var delegate: WorkspaceService = _

  override def executeCommand(params: ExecuteCommandParams): CompletableFuture[AnyRef] = delegate.executeCommand(params)

  override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = delegate.didChangeConfiguration(params)

  override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = delegate.didChangeWatchedFiles(params)

  override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = delegate.didChangeWorkspaceFolders(params)
}
