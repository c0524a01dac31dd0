// Stand-in for the language library's tooling API (org.mule.weave.v2.api.tooling.ts): the public view of a type.
package org.mule.weave.v2.api.tooling.ts

trait DWType
