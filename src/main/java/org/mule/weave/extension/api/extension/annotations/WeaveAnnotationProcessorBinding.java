/*
 * Pair of a resource identifier and the annotation processor for the annotation that resource
 * declares, as returned by annotation processor extensions.
 */
package org.mule.weave.extension.api.extension.annotations;

import org.mule.weave.v2.api.tooling.annotation.DWAnnotationProcessor;
import org.mule.weave.v2.api.tooling.location.ResourceIdentifier;

/**
 * Binds an annotation processor to the resource that declares its annotation.
 */
public class WeaveAnnotationProcessorBinding {

    /**
     * Both fields are final and set only in the constructor; neither is checked for null.
     */
    private final ResourceIdentifier resourceIdentifier;
    private final DWAnnotationProcessor annotationProcessor;

    public WeaveAnnotationProcessorBinding(ResourceIdentifier resourceIdentifier, DWAnnotationProcessor annotationProcessor) {
        this.resourceIdentifier = resourceIdentifier;
        this.annotationProcessor = annotationProcessor;
    }

    public ResourceIdentifier getResourceIdentifier() {
        return resourceIdentifier;
    }

    public DWAnnotationProcessor getAnnotationProcessor() {
        return annotationProcessor;
    }
}
