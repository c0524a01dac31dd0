// Stand-in for the language library's IO utilities (org.mule.weave.v2.io).
package org.mule.weave.v2.io

import java.io.InputStream

object IOHelper {
  def toByteArray(in: InputStream): Array[Byte] = in.readAllBytes()
}
