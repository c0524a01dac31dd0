// Stand-in for the host platform's module base class (org.mule.dx.platform.api): plug-ins extend it.
package org.mule.dx.platform.api;

import com.google.inject.AbstractModule;

public abstract class MuleDXModule extends AbstractModule {
}
