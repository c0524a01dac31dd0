// Stand-in for the language server's path helpers (org.mule.weave.lsp.utils): URLs, DW files and sample-data folders.
package org.mule.weave.lsp.utils

import java.io.File
import java.net.URI
import java.nio.file.Paths

import org.mule.weave.extension.api.component.structure.{WeaveProjectStructure, WeaveRootKind}
import org.mule.weave.lsp.services.TextDocumentTranslatorService
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.util.Try

object URLUtils {
  /** The local file of a file: uri (or of a plain path). */
  def toFile(uri: String): Option[File] =
    Try(new URI(uri)).toOption match {
      case Some(u) if u.getScheme == "file" => Try(Paths.get(u).toFile).toOption
      case Some(u) if u.getScheme == null => Some(new File(uri))
      case _ => None
    }

  def toLSPUrl(path: String): String = toLSPUrl(new File(path))

  def toLSPUrl(file: File): String = "file://" + file.getAbsoluteFile.toURI.getRawPath

  def isChildOf(uri: String, folder: File): Boolean =
    toFile(uri).exists(f => f.getAbsoluteFile.toPath.normalize().startsWith(folder.getAbsoluteFile.toPath.normalize()))

  def isChildOf(uri: String, parentUrl: String): Boolean = toFile(parentUrl) match {
    case Some(parent) => isChildOf(uri, parent)
    case None => uri.startsWith(parentUrl)
  }
}

object VFUtils {
  val DWL_EXTENSION = ".dwl"

  def isDWFile(url: String): Boolean = url.endsWith(DWL_EXTENSION)
}

object WeaveDirectoryUtils {
  val SAMPLES_FOLDER = "samples"
  val DW_TEST_RESOURCES = "resources"
  val DWTest_FOLDER = "dwtest"
  val INPUTS_FOLDER = "inputs"

  /** `a::b::c` becomes `a-b-c`: one folder level per script. */
  def toFolderName(nameIdentifier: NameIdentifier): String = nameIdentifier.name.replace("::", "-")

  def wtfResourcesTestFolder(structure: WeaveProjectStructure): Array[File] =
    structure.modules().flatMap(_.roots()).filter(_.kind() == WeaveRootKind.TEST).flatMap(_.resources())

  /** The test resource folders of the module that holds the (translated) uri. */
  def wtfResourcesTestFolderForFile(structure: WeaveProjectStructure, uri: String, translator: TextDocumentTranslatorService): Array[File] = {
    val fileUri = translator.translate(uri)
    structure.modules()
      .filter(m => m.roots().exists(r => (r.sources() ++ r.resources()).exists(f => URLUtils.isChildOf(fileUri, f))))
      .flatMap(_.roots()).filter(_.kind() == WeaveRootKind.TEST).flatMap(_.resources())
  }

  def inputsFolder(scenarioFolder: File): File = new File(scenarioFolder, INPUTS_FOLDER)
}
