// Stand-in for the language library's tooling API (org.mule.weave.v2.api.tooling.internal): an AST node wrapped for indexers.
package org.mule.weave.v2.api.tooling.internal

import org.mule.weave.v2.api.tooling.ast.DWAstNode
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.scope.AstNavigator

class DefaultDWAstNode(val node: AstNode, val navigator: AstNavigator, parent: Option[Any], document: Option[Any]) extends DWAstNode
