// Stand-in for the language library's SDK (org.mule.weave.v2.sdk): script resources, resolvers and parsing contexts.
package org.mule.weave.v2.sdk

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ParsingContext

trait WeaveResource {
  def url(): String

  def content(): String
}

object WeaveResource {
  def apply(url: String, content: String): WeaveResource = {
    val (u, c) = (url, content)
    new WeaveResource {
      override def url(): String = u

      override def content(): String = c
    }
  }
}

object WeaveResourceFactory {
  def fromContent(content: String): WeaveResource = WeaveResource("in-memory", content)
}

/** Resolves the modules of a module loader. */
trait WeaveResourceResolver

object ParsingContextFactory {
  def createParsingContext(strict: Boolean): ParsingContext = createParsingContext(NameIdentifier.anonymous, strict)

  def createParsingContext(nameIdentifier: NameIdentifier, strict: Boolean): ParsingContext = ParsingContext(nameIdentifier, strict)
}
