package org.mule.weave.extension.api.extension.command;

import org.eclipse.lsp4j.ExecuteCommandParams;

/**
 * A workspace command contributed by an extension, run when the client executes its id.
 */
public interface WeaveCommand {

    String commandId();

    Object execute(ExecuteCommandParams params);
}
