// Stand-in for the language library's scope navigation (org.mule.weave.v2.scope): lookups over an AST by location.
package org.mule.weave.v2.scope

import org.mule.weave.v2.parser.ast.AstNode

class AstNavigator(root: AstNode) {
  /** The smallest node whose location covers the offsets [start, end]. */
  def nodeAt(start: Int, end: Int): Option[AstNode] = {
    def find(node: AstNode): Option[AstNode] =
      if (node.location.startPosition.index <= start && end <= node.location.endPosition.index) node.children.view.flatMap(find).headOption.orElse(Some(node))
      else None
    find(root)
  }
}
