/*
 * Builds the run-preview command for a document uri.
 */
package org.mule.weave.extension.plugin.command;

import com.google.inject.Singleton;

import java.util.Objects;

import org.eclipse.lsp4j.Command;
import org.mule.weave.extension.api.extension.command.WeaveRunPreviewCommandFactory;
import org.mule.weave.lsp.commands.RunPreviewCommand;

@Singleton
public class DefaultWeaveRunPreviewCommandFactory implements WeaveRunPreviewCommandFactory {

    @Override
    public Command create(String uri, boolean sync) {
        // A null uri throws NullPointerException here, before the command is built; sync is passed
        // on as given.
        Objects.requireNonNull(uri, "RunPreviewCommand 'uri' must not be null.");
        return RunPreviewCommand.createCommand(uri, sync);
    }
}
