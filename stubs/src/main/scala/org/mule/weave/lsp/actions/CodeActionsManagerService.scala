// Stand-in for the language server's code actions (org.mule.weave.lsp.actions): a project tooling service.
package org.mule.weave.lsp.actions

import org.mule.weave.lsp.services.{DataWeaveToolingService, ToolingService}

class CodeActionsManagerService(toolingService: DataWeaveToolingService) extends ToolingService
