// Stand-in for the language library's code generator (org.mule.weave.v2.codegen): prints an AST back as source text.
package org.mule.weave.v2.codegen

import org.mule.weave.v2.module.json.Json
import org.mule.weave.v2.parser.ast._
import org.mule.weave.v2.parser.ast.structure._

object CodeGenerator {
  def generate(node: AstNode): String = generate(node, "")

  /**
   * Only the node kinds matched below are printed; any other node throws a MatchError in this
   * stub, while the library's generator prints every AST node.
   */
  private def generate(node: AstNode, indent: String): String = node match {
    case DocumentNode(header, root) => (if (header.directives.isEmpty) "" else generate(header, indent) + "\n---\n") + generate(root, indent)
    case HeaderNode(directives) => directives.map(generate(_, indent)).mkString("\n")
    case VersionDirective(version) => s"%dw $version"
    case OutputDirective(mime) => s"output $mime"
    case InputDirective(name, mime) => s"input $name $mime"
    case ImportDirective(imported) => s"import $imported"
    case VarDirective(name, wtype, value, doc) => docs(doc) + s"var $name${wtype.map(": " + _).getOrElse("")} = ${generate(value, indent)}"
    case TypeDirective(name, wtype, doc) => docs(doc) + s"type $name = $wtype"
    case FunctionDirective(name, params, returnType, body, doc) =>
      val ps = params.map(p => p.name + p.weaveType.map(": " + _).getOrElse("")).mkString(", ")
      docs(doc) + s"fun $name($ps)${returnType.map(": " + _).getOrElse("")} = ${generate(body, indent)}"
    case ObjectNode(fields) if fields.isEmpty => "{}"
    case ObjectNode(fields) => fields.map(f => indent + "  " + generate(f, indent + "  ")).mkString("{\n", ",\n", s"\n$indent}")
    case KeyValuePairNode(key, value) => s"${name(key)}: ${generate(value, indent)}"
    case ArrayNode(items) => items.map(generate(_, indent)).mkString("[", ", ", "]")
    case StringNode(value) => Json.quote(value)
    case NumberNode(literal) => literal
    case BooleanNode(value) => value.toString
    case NullNode() => "null"
    case VariableReferenceNode(variable) => variable
    case SelectorNode(target, key) => s"${generate(target, indent)}.${name(key)}"
  }

  private def name(key: String): String = if (key.matches("[A-Za-z_$][A-Za-z0-9_$]*")) key else Json.quote(key)

  private def docs(doc: Option[String]): String = doc.map(_.split("\n").map(l => if (l.isEmpty) " *" else " * " + l).mkString("/**\n", "\n", "\n */\n")).getOrElse("")
}
