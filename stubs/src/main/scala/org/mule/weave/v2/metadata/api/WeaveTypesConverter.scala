// Stand-in for the language library's metadata bridge (org.mule.weave.v2.metadata.api): metadata model types as language types.
// The metadata stand-in carries no structure, so every type converts to Any.
package org.mule.weave.v2.metadata.api

import org.mule.metadata.api.model.MetadataType
import org.mule.weave.v2.ts.{AnyType, WeaveType}

object WeaveTypesConverter {
  def toWeaveType(metadataType: MetadataType): WeaveType = AnyType
}
