// Stand-in for the language library's editor tooling (org.mule.weave.v2.editor): per-project and per-document services.
package org.mule.weave.v2.editor

import org.mule.weave.v2.api.tooling.annotation.DWAnnotationProcessor
import org.mule.weave.v2.api.tooling.ast.DWAstNode
import org.mule.weave.v2.api.tooling.internal.DefaultDWAstNode
import org.mule.weave.v2.completion.DataFormatDescriptorProvider
import org.mule.weave.v2.parser.{Message, WeaveParser}
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure.{DocumentNode, FunctionDirective}
import org.mule.weave.v2.parser.phase.{ParsingResult, PhaseResult}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.scope.AstNavigator
import org.mule.weave.v2.sdk.{WeaveResource, WeaveResourceResolver}
import org.mule.weave.v2.ts.WeaveType
import org.mule.weave.v2.utils.AsciiDocMigrator

import scala.collection.mutable

case class AstNodeResult(astNode: AstNode, dwAstNode: DWAstNode)

case class FunctionParameter(name: String, weaveType: Option[WeaveType])

case class FunctionDefinition(nameIdentifier: NameIdentifier, labels: Array[String], markdownDoc: String, params: Array[FunctionParameter], returnType: Option[WeaveType])

case class ValidationMessage(location: WeaveLocation, message: Message)

case class ValidationMessages(errorMessages: Seq[ValidationMessage], warningMessages: Seq[ValidationMessage])

/** Modules of the given loader (e.g. java, jsonschema) are resolved through the resolver. */
class SpecificModuleResourceResolver(val loader: String, val resolver: WeaveResourceResolver)

/** The project's symbol index. */
trait SymbolsIndexService

class WeaveToolingService(vfs: VirtualFileSystem, descriptorProvider: DataFormatDescriptorProvider, loaders: Array[SpecificModuleResourceResolver]) {
  val annotationProcessors = mutable.LinkedHashMap[NameIdentifier, DWAnnotationProcessor]()
  private var symbolsIndex: Option[SymbolsIndexService] = None

  def registerAnnotationProcessor(name: NameIdentifier, processor: DWAnnotationProcessor): WeaveToolingService = {
    annotationProcessors.put(name, processor)
    this
  }

  def withSymbolsIndexService(index: SymbolsIndexService): WeaveToolingService = {
    symbolsIndex = Some(index)
    this
  }

  /** Opens the file of the file system at the URL. */
  def open(url: String): WeaveDocumentToolingService = {
    val file = vfs.file(url)
    new WeaveDocumentToolingService(url, () => file.read(), file.getNameIdentifier())
  }

  /** Opens the given content as the document at the URL. */
  def open(url: String, content: String): WeaveDocumentToolingService =
    new WeaveDocumentToolingService(url, () => content, Option(vfs.file(url)).map(_.getNameIdentifier()).getOrElse(NameIdentifier.anonymous))
}

/** A view of the document: each call reads its current text, parsed again when it changed. */
class WeaveDocumentToolingService(val url: String, read: () => String, val nameIdentifier: NameIdentifier) {
  private val Labels = """\s*Labels:\s*(.*)""".r
  private var last: (String, PhaseResult[ParsingResult[DocumentNode]], Option[AstNavigator]) = _

  def content: String = read()

  private def current = synchronized {
    val text = content
    if (last == null || last._1 != text) {
      val result = WeaveParser.parse(WeaveResource(url, text))
      last = (text, result, result.result.map(r => new AstNavigator(r.astNode)))
    }
    last
  }

  private def parsed = current._2

  private def navigator = current._3

  /** The offset of a 0-based line and column. */
  def offsetOf(line: Int, column: Int): Int = math.min(content.linesWithSeparators.take(line).map(_.length).sum + column, content.length)

  def ast(): Option[AstNodeResult] = parsed.result.map(r => nodeResult(r.astNode))

  def nodeAt(start: Int, end: Int): Option[AstNodeResult] = navigator.flatMap(_.nodeAt(start, end)).map(nodeResult)

  /** The functions the document declares; a doc line "Labels: a, b" gives the labels. */
  def availableFunctions(): Array[FunctionDefinition] = parsed.result.toSeq.flatMap(_.astNode.header.directives).collect {
    case f: FunctionDirective =>
      val labels = f.doc.toSeq.flatMap(_.linesIterator).collectFirst { case Labels(ls) => ls.split(",").map(_.trim).filter(_.nonEmpty) }
      FunctionDefinition(NameIdentifier(f.name), labels.getOrElse(Array()), f.doc.map(AsciiDocMigrator.toMarkDown).getOrElse(""), f.params.toArray, f.returnType)
  }.toArray

  def validate(): ValidationMessages = ValidationMessages(parsed.errorMessages.map(e => ValidationMessage(e._1, e._2)), Nil)

  private def nodeResult(node: AstNode): AstNodeResult = AstNodeResult(node, new DefaultDWAstNode(node, navigator.get, None, None))
}
