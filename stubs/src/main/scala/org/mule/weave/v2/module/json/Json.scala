// Stand-in for the language library's JSON module (org.mule.weave.v2.module.json): reads JSON into values
// (ListMap, Seq, String, BigDecimal, Boolean, null) and writes them back.
package org.mule.weave.v2.module.json

import org.mule.weave.v2.parser.WeaveParser
import org.mule.weave.v2.runtime.{ScriptEvaluator, WeaveExecutionException}
import org.mule.weave.v2.sdk.WeaveResource

object Json {
  /** JSON is read as a body of literals; throws WeaveExecutionException if the text is not one. */
  def read(text: String): Any = {
    val parsed = WeaveParser.parse(WeaveResource("json", text))
    if (!parsed.hasResult()) throw new WeaveExecutionException(parsed.errorMessages.map(_._2.getMessage()).mkString("\n"))
    ScriptEvaluator.value(parsed.getResult().astNode.root, Map.empty)
  }

  def write(value: Any): String = write(value, "")

  private def write(value: Any, indent: String): String = value match {
    case null => "null"
    case s: String => quote(s)
    case m: collection.Map[_, _] if m.isEmpty => "{}"
    case m: collection.Map[_, _] => m.map { case (k, v) => s"$indent  ${quote(k.toString)}: ${write(v, indent + "  ")}" }.mkString("{\n", ",\n", s"\n$indent}")
    case s: Seq[_] if s.isEmpty => "[]"
    case s: Seq[_] => s.map(v => s"$indent  ${write(v, indent + "  ")}").mkString("[\n", ",\n", s"\n$indent]")
    case other => other.toString
  }

  def quote(s: String): String = s.flatMap {
    case '"' => "\\\""
    case '\\' => "\\\\"
    case '\n' => "\\n"
    case '\r' => "\\r"
    case '\t' => "\\t"
    case c if c < ' ' => f"\\u${c.toInt}%04x"
    case c => c.toString
  }.mkString("\"", "", "\"")
}
