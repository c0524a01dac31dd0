// Stand-in for the language library's code inspectors (org.mule.weave.v2.inspector): parsing without inspections.
package org.mule.weave.v2.inspector

trait CodeInspector

object NoInspector extends CodeInspector
