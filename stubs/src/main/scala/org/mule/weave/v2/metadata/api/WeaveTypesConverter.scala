// Stand-in for the language library's metadata bridge (org.mule.weave.v2.metadata.api): metadata model types as language types.
package org.mule.weave.v2.metadata.api

import org.mule.metadata.api.{model => m}
import org.mule.weave.v2.ts._

import scala.jdk.CollectionConverters._

object WeaveTypesConverter {
  def toWeaveType(metadataType: m.MetadataType): WeaveType = metadataType match {
    case _: m.StringType => StringType
    case _: m.NumberType => NumberType
    case _: m.BooleanType => BooleanType
    case _: m.NullType => NullType
    case a: m.ArrayType => ArrayType(toWeaveType(a.`type`()))
    case o: m.ObjectType => ObjectType(o.fields().asScala.toSeq.map { case (k, v) => (k, toWeaveType(v)) })
    case _ => AnyType
  }
}
