// Stand-in for the language library's collection utilities (org.mule.weave.v2.core.util).
package org.mule.weave.v2.core.util

import scala.collection.mutable

object CollectionHelper {
  def wrapMutableMap[K, V](m: mutable.Map[K, V]): Map[K, V] = m.toMap
}
