package org.mule.weave.extension.api.extension.command;

import org.eclipse.lsp4j.Command;

public interface WeaveCreateInputSampleCommandFactory {

    /**
     * Only nameIdentifier and nameOfScenario are required; the others may be null.
     */
    Command create(String nameIdentifier, String nameOfScenario, String maybeUri, String maybeInputName, String mayBeInputFileName);
}
