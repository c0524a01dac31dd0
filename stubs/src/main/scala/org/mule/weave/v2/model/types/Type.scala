// Stand-in for the language library's value types (org.mule.weave.v2.model.types).
package org.mule.weave.v2.model.types

abstract class Type(val name: String) {
  override def toString: String = name
}

object NumberType extends Type("Number")

object StringType extends Type("String")
