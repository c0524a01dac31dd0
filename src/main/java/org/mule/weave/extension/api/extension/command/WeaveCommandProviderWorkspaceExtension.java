/*
 * Supplies workspace commands; it does not extend WeaveProjectExtension, so it is not tied to a
 * project.
 */
package org.mule.weave.extension.api.extension.command;

public interface WeaveCommandProviderWorkspaceExtension {

    WeaveCommand[] createCommands();
}
