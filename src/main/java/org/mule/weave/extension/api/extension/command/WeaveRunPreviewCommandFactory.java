/*
 * Builds an LSP Command to preview the document at a uri.
 */
package org.mule.weave.extension.api.extension.command;

import org.eclipse.lsp4j.Command;

public interface WeaveRunPreviewCommandFactory {

    Command create(String uri, boolean sync);
}
