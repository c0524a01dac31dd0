// Stand-in for the language library's parsers (org.mule.weave.v2.parser): parse documents and mapping snippets of the subset.
package org.mule.weave.v2.parser

import org.mule.weave.v2.inspector.CodeInspector
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.phase.{ParsingContext, ParsingPhase, ParsingResult, PhaseResult}
import org.mule.weave.v2.sdk.WeaveResource

case class Message(message: String) {
  def getMessage(): String = message
}

/**
 * The errorTrace and inspector arguments are ignored in this stub, and parse only runs
 * WeaveParser, while the library's DocumentParser uses them in its parse.
 */
class DocumentParser(errorTrace: Int, inspector: CodeInspector) {
  def parse(input: WeaveResource, context: ParsingContext): PhaseResult[ParsingResult[AstNode]] = MappingParser.parsingPhase().call(input, context)
}

object MappingParser {
  /**
   * The parsing context is ignored in this stub, so the name identifier and strict flag have no
   * effect on the result.
   */
  def parsingPhase(): ParsingPhase = (resource, _) => WeaveParser.parse(resource)

  def parse(phase: ParsingPhase, input: WeaveResource, context: ParsingContext): PhaseResult[ParsingResult[DocumentNode]] = phase.call(input, context)
}
