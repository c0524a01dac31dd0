// Stand-in for the language library's AST (org.mule.weave.v2.parser.ast): the expression nodes of the subset, with their locations.
package org.mule.weave.v2.parser.ast

import org.mule.weave.v2.parser.location.WeaveLocation

trait AstNode extends Product {
  var location: WeaveLocation = WeaveLocation.unknown

  def children: Seq[AstNode] = productIterator.flatMap {
    case n: AstNode => Seq(n)
    case Some(n: AstNode) => Seq(n)
    case s: Seq[_] => s.collect { case n: AstNode => n }
    case _ => Nil
  }.toSeq
}

case class ObjectNode(fields: Seq[KeyValuePairNode]) extends AstNode

case class KeyValuePairNode(key: String, value: AstNode) extends AstNode

case class ArrayNode(items: Seq[AstNode]) extends AstNode

case class StringNode(value: String) extends AstNode

case class NumberNode(literal: String) extends AstNode

case class BooleanNode(value: Boolean) extends AstNode

case class NullNode() extends AstNode

/**
 * The name is a plain string here; the library's reference node holds a NameIdentifier instead.
 */
case class VariableReferenceNode(name: String) extends AstNode

case class SelectorNode(target: AstNode, key: String) extends AstNode
