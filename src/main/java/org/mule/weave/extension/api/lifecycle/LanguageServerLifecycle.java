package org.mule.weave.extension.api.lifecycle;

import org.mule.dx.platform.api.component.ComponentLifecycle;

/**
 * Follows the language server: initialize, then initialized, and shutdown at the end.
 */
public interface LanguageServerLifecycle extends ComponentLifecycle {
}
