// Stand-in for the language library's type system (org.mule.weave.v2.ts): the types of the subset, printed as in source.
package org.mule.weave.v2.ts

import org.mule.weave.v2.api.tooling.ts.DWType
import org.mule.weave.v2.module.json.Json

sealed trait WeaveType extends DWType

case class SimpleType(name: String) extends WeaveType {
  override def toString: String = name
}

/**
 * These are shared objects here; in the library they are case classes that can also carry a
 * literal value, such as a fixed string.
 */
object StringType extends SimpleType("String")
object NumberType extends SimpleType("Number")
object BooleanType extends SimpleType("Boolean")
object NullType extends SimpleType("Null")
object AnyType extends SimpleType("Any")

case class ArrayType(of: WeaveType) extends WeaveType {
  override def toString: String = s"Array<$of>"
}

case class ObjectType(fields: Seq[(String, WeaveType)]) extends WeaveType {
  override def toString: String = if (fields.isEmpty) "{}" else fields.map(f => s"${f._1}: ${f._2}").mkString("{ ", ", ", " }")
}

case class UnionType(of: Seq[WeaveType]) extends WeaveType {
  override def toString: String = of.mkString(" | ")
}

object WeaveType {
  /** The structural type of a value read by org.mule.weave.v2.module.json.Json. */
  def of(value: Any): WeaveType = value match {
    case null => NullType
    case _: String => StringType
    case _: BigDecimal => NumberType
    case _: Boolean => BooleanType
    case m: collection.Map[_, _] => ObjectType(m.toSeq.map { case (k, v) => (k.toString, of(v)) })
    case s: Seq[_] => s.map(of).distinct match {
      case Seq() => ArrayType(AnyType)
      case Seq(t) => ArrayType(t)
      case ts => ArrayType(UnionType(ts))
    }
  }

  def inferFromJson(json: String): WeaveType = of(Json.read(json))
}
