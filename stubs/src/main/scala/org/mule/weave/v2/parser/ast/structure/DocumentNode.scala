// Stand-in for the language library's document structure (org.mule.weave.v2.parser.ast.structure): header directives and body.
package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.editor.FunctionParameter
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.ts.WeaveType

case class DocumentNode(header: HeaderNode, root: AstNode) extends AstNode

case class HeaderNode(directives: Seq[DirectiveNode]) extends AstNode

sealed trait DirectiveNode extends AstNode

/**
 * The version is one raw token here; the library keeps its major and minor parts apart.
 */
case class VersionDirective(version: String) extends DirectiveNode

case class OutputDirective(mime: String) extends DirectiveNode

case class InputDirective(name: String, mime: String) extends DirectiveNode

case class ImportDirective(text: String) extends DirectiveNode

case class VarDirective(name: String, wtype: Option[WeaveType], value: AstNode, doc: Option[String]) extends DirectiveNode

case class TypeDirective(name: String, wtype: WeaveType, doc: Option[String]) extends DirectiveNode

case class FunctionDirective(name: String, params: Seq[FunctionParameter], returnType: Option[WeaveType], body: AstNode, doc: Option[String]) extends DirectiveNode
