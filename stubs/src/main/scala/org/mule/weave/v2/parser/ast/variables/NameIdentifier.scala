// Stand-in for the language library's module names (org.mule.weave.v2.parser.ast.variables): a module's qualified name, e.g. a::b::c.
package org.mule.weave.v2.parser.ast.variables

import org.mule.weave.v2.api.tooling.location.ResourceIdentifier

case class NameIdentifier(name: String, loader: Option[String] = None) extends ResourceIdentifier {
  override def getFQNIdentifier(): String = name

  override def toString: String = name
}

object NameIdentifier {
  val SEPARATOR = "::"
  val anonymous: NameIdentifier = NameIdentifier("anonymous")
}
