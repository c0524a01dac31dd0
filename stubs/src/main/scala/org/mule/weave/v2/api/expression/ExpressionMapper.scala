// Stand-in for the language library's mapping API (org.mule.weave.v2.api.expression): the mapping model of a body and edits of it by output path.
package org.mule.weave.v2.api.expression

import org.mule.weave.v2.api.tooling.expression._
import org.mule.weave.v2.codegen.CodeGenerator
import org.mule.weave.v2.parser.ast._

object ExpressionMapper {
  def getScriptMappingExpression(body: AstNode, inputs: Seq[String]): Expression = body match {
    case ObjectNode(fields) => ObjectExpression(fields.map(f => FieldExpression(f.key, getScriptMappingExpression(f.value, inputs), f.location)), body.location)
    case ArrayNode(items) => ArrayExpression(items.map(getScriptMappingExpression(_, inputs)), body.location)
    case _ => selection(body) match {
      case Some((input, path)) if inputs.contains(input) => InputSelectionExpression(input, path, body.location)
      case _ => ValueExpression(CodeGenerator.generate(body), body.location)
    }
  }

  /** The node with expressionAst at the output path, creating the missing fields. */
  def scaffoldOutputForPath(outputSegments: Array[String], currentNode: AstNode, expressionAst: AstNode): AstNode =
    scaffold(outputSegments.filter(_.nonEmpty).toList, currentNode, expressionAst)

  /** The node without the field at the output path. */
  def deleteOutputAtPath(currentNode: AstNode, outputSegments: Array[String]): AstNode =
    delete(outputSegments.filter(_.nonEmpty).toList, currentNode)

  private def selection(node: AstNode): Option[(String, List[String])] = node match {
    case VariableReferenceNode(name) => Some((name, Nil))
    case SelectorNode(target, key) => selection(target).map { case (root, path) => (root, path :+ key) }
    case _ => None
  }

  private def scaffold(path: List[String], node: AstNode, value: AstNode): AstNode = (path, node) match {
    case (_, kvp: KeyValuePairNode) => kvp.copy(value = scaffold(path, kvp.value, value))
    case (Nil, _) => value
    case (key :: rest, ObjectNode(fields)) if fields.exists(_.key == key) =>
      ObjectNode(fields.map(f => if (f.key == key) f.copy(value = scaffold(rest, f.value, value)) else f))
    case (key :: rest, ObjectNode(fields)) => ObjectNode(fields :+ KeyValuePairNode(key, scaffold(rest, ObjectNode(Nil), value)))
    case _ => scaffold(path, ObjectNode(Nil), value)
  }

  private def delete(path: List[String], node: AstNode): AstNode = (path, node) match {
    case (_, kvp: KeyValuePairNode) => kvp.copy(value = delete(path, kvp.value))
    case (key :: Nil, ObjectNode(fields)) => ObjectNode(fields.filterNot(_.key == key))
    case (key :: rest, ObjectNode(fields)) => ObjectNode(fields.map(f => if (f.key == key) f.copy(value = delete(rest, f.value)) else f))
    case _ => node
  }
}
