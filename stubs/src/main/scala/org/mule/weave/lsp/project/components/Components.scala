// Stand-in for the language server's project components (org.mule.weave.lsp.project.components): sample data and structure helpers.
package org.mule.weave.lsp.project.components

import java.io.File

import org.mule.dx.platform.api.component.ComponentLifecycle
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure
import org.mule.weave.lsp.utils.{URLUtils, WeaveDirectoryUtils}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

trait SampleDataComponent extends ComponentLifecycle {
  def searchSampleDataFolderFor(nameIdentifier: NameIdentifier): Option[File]

  def createSampleDataFolderFor(nameIdentifier: NameIdentifier): File

  def createSampleDataFolderFor(nameIdentifier: NameIdentifier, uri: Option[String]): File

  def listScenarios(nameIdentifier: NameIdentifier): Array[Scenario]

  def searchScenarioByName(nameIdentifier: NameIdentifier, scenarioName: String): Option[Scenario]
}

/** One input file of a scenario; its name is the file name without extension. */
case class ScenarioInput(file: File) {
  def uri(): String = URLUtils.toLSPUrl(file)

  def name(): String = file.getName.lastIndexOf('.') match {
    case -1 => file.getName
    case i => file.getName.substring(0, i)
  }
}

/** A scenario folder: `inputs/` holds the named inputs, `out.<ext>` the optional expected output. */
case class Scenario(file: File, name: String) {
  def inputs(): Array[ScenarioInput] =
    Option(WeaveDirectoryUtils.inputsFolder(file).listFiles()).getOrElse(Array.empty[File])
      .filter(_.isFile).sortBy(_.getName).map(ScenarioInput)

  def expected(): Option[File] =
    Option(file.listFiles()).getOrElse(Array.empty[File]).filter(f => f.isFile && f.getName.startsWith("out.")).sortBy(_.getName).headOption
}

object ProjectStructureHelper {
  def isAProjectDescriptorFile(uri: String, structure: WeaveProjectStructure): Boolean =
    URLUtils.toFile(uri).exists(f => structure.modules().exists(_.descriptors().exists(_.getAbsoluteFile == f.getAbsoluteFile)))
}
