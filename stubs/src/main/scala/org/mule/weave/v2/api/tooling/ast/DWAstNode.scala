// Stand-in for the language library's tooling API (org.mule.weave.v2.api.tooling.ast): the public view of an AST node.
package org.mule.weave.v2.api.tooling.ast

trait DWAstNode
