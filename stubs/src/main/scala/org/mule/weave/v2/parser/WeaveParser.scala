// Stand-in for the language library's parser (org.mule.weave.v2.parser): a recursive-descent parser of the subset
// (header directives, `---`, objects, arrays, literals and selectors). Anything else fails with its location.
package org.mule.weave.v2.parser

import org.mule.weave.v2.editor.FunctionParameter
import org.mule.weave.v2.parser.ast._
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.location.{Position, WeaveLocation}
import org.mule.weave.v2.parser.phase.{ParsingResult, PhaseResult}
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts._

import scala.collection.mutable.ListBuffer

class ParseException(val offset: Int, message: String) extends RuntimeException(message)

class WeaveParser(text: String) {
  /**
   * The ns and annotation directives, which the library also reads, are not in this set. A header
   * that uses them therefore fails to parse.
   */
  private val Directives = Set("%dw", "output", "input", "import", "var", "type", "fun")
  private val NumberLiteral = """-?\d+(\.\d+)?([eE][+-]?\d+)?""".r
  private val lineStarts = (0 +: text.indices.filter(text(_) == '\n').map(_ + 1)).toArray
  private var pos = 0
  private var lastDoc: Option[String] = None

  def position(offset: Int): Position = {
    val line = lineStarts.lastIndexWhere(_ <= offset)
    Position(offset, line, offset - lineStarts(line))
  }

  def document(): DocumentNode = {
    skipWs()
    val start = pos
    val directives = ListBuffer[DirectiveNode]()
    while (Directives.contains(peekWord())) directives += directive()
    if (directives.nonEmpty || peekText("---")) expect("---")
    val header = at(start)(HeaderNode(directives.toList))
    val body = expression()
    skipWs()
    if (pos < text.length) fail(s"Unexpected '${text(pos)}' after the end of the body")
    val doc = DocumentNode(header, body)
    doc.location = WeaveLocation(position(0), position(text.length))
    doc
  }

  private def directive(): DirectiveNode = {
    skipWs()
    val (start, doc) = (pos, lastDoc)
    lastDoc = None
    at(start)(word() match {
      case "%dw" => VersionDirective(token())
      case "output" => OutputDirective(token())
      case "input" => InputDirective(identifier(), token())
      case "import" =>
        // The rest of the line is kept as raw text. The library's parser splits an import into the
        // module name and the imported elements.
        val end = Some(text.indexOf('\n', pos)).filter(_ >= 0).getOrElse(text.length)
        val imported = text.substring(pos, end).trim
        pos = end
        ImportDirective(imported)
      case "var" =>
        val name = identifier()
        val wtype = optionalType()
        expect("=")
        VarDirective(name, wtype, expression(), doc)
      case "type" =>
        val name = identifier()
        expect("=")
        TypeDirective(name, typeExpression(), doc)
      case "fun" =>
        val name = identifier()
        expect("(")
        val params = listOf(')')(FunctionParameter(identifier(), optionalType()))
        val returnType = optionalType()
        expect("=")
        FunctionDirective(name, params, returnType, expression(), doc)
    })
  }

  private def optionalType(): Option[WeaveType] = if (peek(':')) { pos += 1; Some(typeExpression()) } else None

  private def typeExpression(): WeaveType = {
    val alternatives = ListBuffer(simpleType())
    while (peek('|')) { pos += 1; alternatives += simpleType() }
    if (alternatives.size == 1) alternatives.head else UnionType(alternatives.toList)
  }

  /**
   * Only named types, Array<...> and open object types are read here. The library's parser also
   * reads closed objects written {| |}, intersections with & and function types.
   */
  private def simpleType(): WeaveType = {
    if (peek('{')) {
      pos += 1
      ObjectType(listOf('}') { val k = key(); expect(":"); (k, typeExpression()) })
    } else identifier() match {
      case "String" => StringType
      case "Number" => NumberType
      case "Boolean" => BooleanType
      case "Null" => NullType
      case "Any" => AnyType
      case "Array" =>
        expect("<")
        val of = typeExpression()
        expect(">")
        ArrayType(of)
      case other => SimpleType(other)
    }
  }

  def expression(): AstNode = {
    skipWs()
    val start = pos
    var node = primary()
    var end = pos
    while (peek('.')) {
      pos += 1
      node = at(start)(SelectorNode(node, key()))
      end = pos
    }
    pos = end
    node
  }

  private def primary(): AstNode = {
    skipWs()
    val start = pos
    if (pos >= text.length) fail("Unexpected end of input, expected an expression")
    at(start)(text(pos) match {
      case '{' =>
        pos += 1
        ObjectNode(listOf('}') {
          skipWs()
          val s = pos
          val k = key()
          expect(":")
          at(s)(KeyValuePairNode(k, expression()))
        })
      case '[' =>
        pos += 1
        ArrayNode(listOf(']')(expression()))
      case '"' | '\'' => StringNode(string())
      case c if c == '-' || c.isDigit =>
        val literal = NumberLiteral.findPrefixOf(text.substring(pos)).getOrElse(fail("Invalid number"))
        pos += literal.length
        NumberNode(literal)
      case c if isIdentifierStart(c) => identifier() match {
        case "true" => BooleanNode(true)
        case "false" => BooleanNode(false)
        case "null" => NullNode()
        case name => VariableReferenceNode(name)
      }
      case c => fail(s"Unexpected '$c', expected an expression")
    })
  }

  private def listOf[T](close: Char)(item: => T): List[T] = {
    val items = ListBuffer[T]()
    if (!peek(close)) {
      items += item
      while (peek(',')) { pos += 1; items += item }
    }
    expect(close.toString)
    items.toList
  }

  private def key(): String = if (peek('"') || peek('\'')) string() else identifier()

  /**
   * Strings are read as plain text here, so a $(...) or $name inside stays literal. The library's
   * parser treats these as interpolation.
   */
  private def string(): String = {
    val start = pos
    val quote = text(pos)
    val sb = new StringBuilder
    pos += 1
    while (pos < text.length && text(pos) != quote) {
      if (text(pos) == '\\' && pos + 1 < text.length) {
        pos += 1
        text(pos) match {
          case 'n' => sb += '\n'
          case 't' => sb += '\t'
          case 'r' => sb += '\r'
          case 'b' => sb += '\b'
          case 'f' => sb += '\f'
          case 'u' if pos + 4 < text.length => sb += Integer.parseInt(text.substring(pos + 1, pos + 5), 16).toChar; pos += 4
          case c => sb += c
        }
      } else sb += text(pos)
      pos += 1
    }
    if (pos >= text.length) { pos = start; fail("Unterminated string") }
    pos += 1
    sb.toString
  }

  private def identifier(): String = {
    skipWs()
    if (pos >= text.length || !isIdentifierStart(text(pos))) fail("Expected an identifier")
    word()
  }

  private def word(): String = {
    val start = pos
    if (pos < text.length && text(pos) == '%') pos += 1
    while (pos < text.length && (text(pos).isLetterOrDigit || text(pos) == '_' || text(pos) == '$')) pos += 1
    text.substring(start, pos)
  }

  private def peekWord(): String = {
    skipWs()
    val start = pos
    val w = word()
    pos = start
    w
  }

  private def token(): String = {
    skipWs()
    val start = pos
    while (pos < text.length && !text(pos).isWhitespace) pos += 1
    if (start == pos) fail("Expected a value")
    text.substring(start, pos)
  }

  private def isIdentifierStart(c: Char): Boolean = c.isLetter || c == '_' || c == '$'

  private def peek(c: Char): Boolean = { skipWs(); pos < text.length && text(pos) == c }

  private def peekText(s: String): Boolean = { skipWs(); text.startsWith(s, pos) }

  private def expect(s: String): Unit = if (peekText(s)) pos += s.length else fail(s"Expected '$s'")

  private def skipWs(): Unit = {
    var skipping = true
    while (skipping) {
      while (pos < text.length && text(pos).isWhitespace) pos += 1
      if (text.startsWith("//", pos)) {
        while (pos < text.length && text(pos) != '\n') pos += 1
      } else if (text.startsWith("/*", pos)) {
        val end = text.indexOf("*/", pos + 2)
        if (end < 0) fail("Unterminated comment")
        if (text.startsWith("/**", pos)) {
          lastDoc = Some(text.substring(pos + 3, end).split("\n").map(_.replaceFirst("""^\s*\* ?""", "")).mkString("\n").trim)
        }
        pos = end + 2
      } else skipping = false
    }
  }

  private def at[T <: AstNode](start: Int)(node: T): T = {
    node.location = WeaveLocation(position(start), position(pos))
    node
  }

  private def fail(message: String): Nothing = throw new ParseException(pos, message)
}

object WeaveParser {
  def parse(resource: WeaveResource): PhaseResult[ParsingResult[DocumentNode]] = {
    val parser = new WeaveParser(resource.content())
    try {
      PhaseResult(Some(ParsingResult(resource, parser.document())), Nil)
    } catch {
      case e: ParseException =>
        // The error's range is the character where parsing stopped (empty at the end of the input).
        val end = parser.position((e.offset + 1).min(resource.content().length))
        PhaseResult(None, Seq((WeaveLocation(parser.position(e.offset), end), Message(e.getMessage))))
    }
  }
}
