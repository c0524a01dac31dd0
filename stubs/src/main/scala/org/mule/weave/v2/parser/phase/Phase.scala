// Stand-in for the language library's compilation phases (org.mule.weave.v2.parser.phase): parse context and results.
package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.Message
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.sdk.WeaveResource

case class ParsingContext(nameIdentifier: NameIdentifier, strict: Boolean)

case class ParsingResult[+T](input: WeaveResource, astNode: T)

case class PhaseResult[+T](result: Option[T], errorMessages: Seq[(WeaveLocation, Message)]) {
  def hasResult(): Boolean = result.isDefined

  def hasErrors(): Boolean = errorMessages.nonEmpty

  def getResult(): T = result.get
}

/** A parse of a resource into a document. */
trait ParsingPhase {
  def call(resource: WeaveResource, context: ParsingContext): PhaseResult[ParsingResult[DocumentNode]]
}
