/*
 * Exposes the project's named settings. Each is a StringSetting whose single value can be read as
 * text, as an int or as a boolean. The agent folder is the only setting that may be absent, so it
 * returns an Optional instead.
 */
package org.mule.weave.extension.api.project;

import java.util.Optional;

public interface WeaveProjectSettings {

    StringSetting wlangVersion();

    StringSetting languageLevelVersion();

    StringSetting validationLevel();

    StringSetting enableSemanticTestIndexer();

    StringSetting batVersion();

    StringSetting batWrapperVersion();

    StringSetting previewTimeout();

    StringSetting useLiteralOnInsertType();

    StringSetting scaffoldingElementNumber();

    StringSetting testRunnerEnvVarFileName();

    OptionalStringSetting agentFolder();

    interface StringSetting {
        String value();

        int intValue();

        boolean booleanValue();
    }

    interface OptionalStringSetting {
        Optional<String> value();
    }
}
