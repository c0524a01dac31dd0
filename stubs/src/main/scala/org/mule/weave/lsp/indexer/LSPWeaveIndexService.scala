// Stand-in for the language server's symbol index (org.mule.weave.lsp.indexer): the functions each project module declares.
package org.mule.weave.lsp.indexer

import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.services.{ClientLoggerFactory, ToolingService}
import org.mule.weave.lsp.utils.VFUtils
import org.mule.weave.lsp.vfs.ProjectFileSystemService
import org.mule.weave.v2.editor.{SymbolsIndexService, WeaveToolingService}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.jdk.CollectionConverters._
import scala.util.Try

/** identifierType: 0 function, 1 variable, 2 namespace, 3 type, 4 annotation. */
case class ElementInformation(name: String, identifierType: Int)

case class ModuleInformation(nameIdentifier: NameIdentifier, path: String, functions: Array[ElementInformation])

class LSPWeaveIndexService(loggerFactory: ClientLoggerFactory, projectFileSystem: ProjectFileSystemService,
                           jobManagerService: JobManagerService) extends ToolingService with SymbolsIndexService {

  /** Parses every DW file of the project; files that don't parse are left out. */
  def allFunctions(): Array[ModuleInformation] = {
    val tooling = new WeaveToolingService(projectFileSystem, null, Array.empty)
    projectFileSystem.listFiles().asScala.filter(f => VFUtils.isDWFile(f.url())).flatMap(file =>
      Try(tooling.open(file.url()).availableFunctions()).toOption.map(functions =>
        ModuleInformation(file.getNameIdentifier(), file.url(), functions.map(f => ElementInformation(f.nameIdentifier.name, 0))))).toArray
  }
}
