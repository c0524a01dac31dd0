// Stand-in for the language library's data formats (org.mule.weave.v2.module): the format type and its option docs.
package org.mule.weave.v2.module

import java.net.URL
import scala.util.Try

trait DataFormat[R, W]

object DataFormat {
  /** The text of a classpath resource or URL, or empty if it can't be read. */
  def docsFromResource(url: String): String = {
    val in = Option(getClass.getClassLoader.getResourceAsStream(url.stripPrefix("/"))).orElse(Try(new URL(url).openStream()).toOption)
    in.map(s => try new String(s.readAllBytes(), "UTF-8") finally s.close()).getOrElse("")
  }
}
