// Stand-in for the language server's BAT constants (org.mule.weave.lsp.bat).
package org.mule.weave.lsp.bat

object BatConstants {
  val BAT_PROJECT_NATURE = "nature.BAT"
}
