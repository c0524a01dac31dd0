// Stand-in for the language library's runtime model (org.mule.weave.v2.model): the context a script runs in.
package org.mule.weave.v2.model

trait EvaluationContext
