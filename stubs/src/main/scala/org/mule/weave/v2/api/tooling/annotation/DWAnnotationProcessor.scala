// Stand-in for the language library's tooling API (org.mule.weave.v2.api.tooling.annotation): the type of custom annotation processors.
package org.mule.weave.v2.api.tooling.annotation

trait DWAnnotationProcessor
