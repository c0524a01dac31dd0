// Stand-in for the language library's utilities (org.mule.weave.v2.utils): doc conversion and the source file extension.
package org.mule.weave.v2.utils

object AsciiDocMigrator {
  private val Source = """\s*\[source,?\s*([^,\]]*).*\]\s*""".r
  private val Title = "(=+) (.*)".r

  /**
   * Only source blocks and titles are converted; the library also converts tables and links.
   */
  def toMarkDown(asciiDoc: String): String = convert(asciiDoc.split("\n", -1).map(_.stripSuffix("\r")).toList, code = false).mkString("\n")

  private def convert(lines: List[String], code: Boolean): List[String] = lines match {
    case Source(lang) :: "----" :: rest if !code => ("```" + lang) :: convert(rest, code = true)
    case "----" :: rest if code => "```" :: convert(rest, code = false)
    case Title(marks, title) :: rest if !code => ("#" * marks.length + " " + title) :: convert(rest, code)
    case line :: rest => line :: convert(rest, code)
    case Nil => Nil
  }
}

object WeaveFile {
  val fileExtension: String = ".dwl"
}
