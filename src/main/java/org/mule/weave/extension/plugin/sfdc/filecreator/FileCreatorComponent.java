/*
 * Declares an empty class with no fields or methods.
 */
package org.mule.weave.extension.plugin.sfdc.filecreator;

public class FileCreatorComponent {
}
