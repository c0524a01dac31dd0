// Stand-in for the language server's symbol index (org.mule.weave.lsp.indexer): the declarations each project module holds.
package org.mule.weave.lsp.indexer

import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.services.{ClientLoggerFactory, ToolingService}
import org.mule.weave.lsp.utils.VFUtils
import org.mule.weave.lsp.vfs.ProjectFileSystemService
import org.mule.weave.v2.editor.SymbolsIndexService
import org.mule.weave.v2.parser.WeaveParser
import org.mule.weave.v2.parser.ast.structure.{FunctionDirective, TypeDirective, VarDirective}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.jdk.CollectionConverters._

/** identifierType: 0 function, 1 variable, 2 namespace, 3 type, 4 annotation. */
case class ElementInformation(name: String, identifierType: Int)

case class ModuleInformation(nameIdentifier: NameIdentifier, path: String, functions: Array[ElementInformation])

class LSPWeaveIndexService(loggerFactory: ClientLoggerFactory, projectFileSystem: ProjectFileSystemService,
                           jobManagerService: JobManagerService) extends ToolingService with SymbolsIndexService {

  /** Parses every DW file of the project; files that don't parse are left out. */
  def allFunctions(): Array[ModuleInformation] =
    projectFileSystem.listFiles().asScala.filter(f => VFUtils.isDWFile(f.url())).flatMap(file =>
      WeaveParser.parse(file.asResource()).result.map(r => ModuleInformation(file.getNameIdentifier(), file.url(),
        r.astNode.header.directives.collect {
          case f: FunctionDirective => ElementInformation(f.name, 0)
          case v: VarDirective => ElementInformation(v.name, 1)
          case t: TypeDirective => ElementInformation(t.name, 3)
        }.toArray))).toArray
}
