/*
 * Checks that the DWTypeTransformer bound by DWLSPModule turns a Mule metadata type tree into
 * DataWeave type text, including nested arrays and objects.
 */
package org.mule.weave.extension.plugin.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.NullType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.StringType;
import org.mule.weave.extension.api.metadata.DWTypeTransformer;
import org.mule.weave.extension.plugin.DWLSPModule;

class MetadataTypeTransformerTest {

    @Test
    void metadataTypeBecomesTheMatchingDWType() {
        DWTypeTransformer transformer = Guice.createInjector(new DWLSPModule()).getInstance(DWTypeTransformer.class);
        // LinkedHashMap keeps insertion order, and the expected text relies on it: the fields
        // print as name, tags, active, note.
        Map<String, MetadataType> fields = new LinkedHashMap<>();
        fields.put("name", new StringType());
        fields.put("tags", new ArrayType(new NumberType()));
        fields.put("active", new BooleanType());
        fields.put("note", new NullType());

        // An array of an object gives Array<{ ... }>, and each field maps by kind:
        // ArrayType(NumberType) becomes Array<Number> and NullType becomes Null.
        assertEquals("Array<{ name: String, tags: Array<Number>, active: Boolean, note: Null }>",
                transformer.fromMetadataType(new ArrayType(new ObjectType(fields))).toString());
    }
}
