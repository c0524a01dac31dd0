// Stand-in for the language library's tooling API (org.mule.weave.v2.api.tooling.location): identifies a resource by its qualified name.
package org.mule.weave.v2.api.tooling.location

trait ResourceIdentifier {
  def getFQNIdentifier(): String
}
