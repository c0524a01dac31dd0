// Stand-in for the language library's tooling API (org.mule.weave.v2.api.tooling.expression): the mapping model of a script body.
package org.mule.weave.v2.api.tooling.expression

import org.mule.weave.v2.parser.location.WeaveLocation

trait Expression {
  def location(): WeaveLocation
}

/** An object: one field per key. */
case class ObjectExpression(fields: Seq[FieldExpression], location: WeaveLocation) extends Expression

case class FieldExpression(name: String, value: Expression, location: WeaveLocation) extends Expression

case class ArrayExpression(items: Seq[Expression], location: WeaveLocation) extends Expression

/** A selection from one of the script inputs, e.g. payload.a.b is input payload, path a.b. */
case class InputSelectionExpression(input: String, path: Seq[String], location: WeaveLocation) extends Expression

/** Any other value (literal, reference to a variable), as its source text. */
case class ValueExpression(source: String, location: WeaveLocation) extends Expression
