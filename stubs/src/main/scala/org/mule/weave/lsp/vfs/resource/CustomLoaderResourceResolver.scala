// Stand-in for the language server's custom module loader resolver (org.mule.weave.lsp.vfs.resource).
package org.mule.weave.lsp.vfs.resource

import org.mule.weave.lsp.agent.WeaveAgentService
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.v2.sdk.WeaveResourceResolver

/** Resolves the modules of one loader (e.g. `java!a::B`) with files of the given extension, through the agent. */
class CustomLoaderResourceResolver(loaderName: String, fileExtension: String, eventBus: InternalEventBus) extends WeaveResourceResolver {
  @volatile private var agent: WeaveAgentService = _

  def loader(): String = loaderName

  def setAgent(weaveAgentService: WeaveAgentService): Unit = agent = weaveAgentService
}
