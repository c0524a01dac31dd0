/*
 * Builds the client command that creates an input sample, after checking that its required
 * arguments are present.
 */
package org.mule.weave.extension.plugin.command;

import com.google.inject.Singleton;

import java.util.Objects;

import org.eclipse.lsp4j.Command;
import org.mule.weave.extension.api.extension.command.WeaveCreateInputSampleCommandFactory;
import org.mule.weave.lsp.commands.CreateInputSampleCommand;

@Singleton
public class DefaultWeaveCreateInputSampleCommandFactory implements WeaveCreateInputSampleCommandFactory {


    @Override
    public Command create(String nameIdentifier, String nameOfScenario, String maybeUri, String maybeInputName, String mayBeInputFileName) {
        // Only the identifier and scenario name are required; the uri, input name and input file
        // name may be null and are passed on unchanged. A null required argument throws
        // NullPointerException with the given message.
        Objects.requireNonNull(nameIdentifier, "CreateInputSampleCommand 'nameIdentifier' must not be null.");
        Objects.requireNonNull(nameOfScenario, "CreateInputSampleCommand 'nameOfScenario' must not be null.");
        return CreateInputSampleCommand.createCommand(nameIdentifier, nameOfScenario, maybeUri, maybeInputName, mayBeInputFileName);
    }
}
