// Stand-in for the language library's runtime (org.mule.weave.v2.runtime): runs a script's body over JSON inputs.
package org.mule.weave.v2.runtime

import org.mule.weave.v2.module.json.Json
import org.mule.weave.v2.parser.WeaveParser
import org.mule.weave.v2.parser.ast._
import org.mule.weave.v2.parser.ast.structure.VarDirective
import org.mule.weave.v2.sdk.WeaveResource

import scala.collection.immutable.ListMap

object ScriptEvaluator {
  /** Runs the script with the named JSON inputs and returns its output as JSON; throws WeaveExecutionException on failure. */
  def evaluate(script: String, jsonInputs: Map[String, String]): String = {
    val parsed = WeaveParser.parse(WeaveResource("script", script))
    if (!parsed.hasResult()) {
      throw new WeaveExecutionException(parsed.errorMessages.map(e => s"${e._2.getMessage()} at ${e._1.startPosition.line + 1}:${e._1.startPosition.column + 1}").mkString("\n"))
    }
    val document = parsed.getResult().astNode
    val vars = document.header.directives.collect { case v: VarDirective => v.name -> v.value }.toMap
    val inputs = jsonInputs.map { case (name, json) => name -> Json.read(json) }
    lazy val scope: Map[String, () => Any] = inputs.map { case (n, v) => n -> (() => v) } ++ vars.map { case (n, e) => n -> (() => value(e, scope)) }
    Json.write(value(document.root, scope))
  }

  /** The value of an expression; variables are looked up in the scope. */
  def value(node: AstNode, scope: => Map[String, () => Any]): Any = node match {
    case ObjectNode(fields) => ListMap(fields.map(f => f.key -> value(f.value, scope)): _*)
    case ArrayNode(items) => items.map(value(_, scope))
    case StringNode(s) => s
    case NumberNode(literal) => BigDecimal(literal)
    case BooleanNode(b) => b
    case NullNode() => null
    case VariableReferenceNode(name) => scope.getOrElse(name, throw new WeaveExecutionException(
      s"Unable to resolve reference of: $name at ${node.location.startPosition.line + 1}:${node.location.startPosition.column + 1}"))()
    case SelectorNode(target, key) => select(value(target, scope), key)
  }

  private def select(v: Any, key: String): Any = v match {
    case m: collection.Map[_, _] => m.asInstanceOf[collection.Map[String, Any]].getOrElse(key, null)
    case s: Seq[_] => s.map(select(_, key)).filter(_ != null)
    case _ => null
  }
}

class WeaveExecutionException(message: String) extends RuntimeException(message)
