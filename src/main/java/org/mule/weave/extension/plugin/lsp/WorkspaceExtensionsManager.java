/*
 * Gathers the WeaveCommands of every command-provider workspace extension bound in the injector
 * and flattens each provider's createCommands array into one list.
 */
package org.mule.weave.extension.plugin.lsp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.extension.command.WeaveCommand;
import org.mule.weave.extension.api.extension.command.WeaveCommandProviderWorkspaceExtension;

@Singleton
public class WorkspaceExtensionsManager {

  /**
   * Optional injection keeps the empty set when nothing is bound, so customCommands then returns
   * an empty list.
   */
  @Inject(optional = true)
  private Set<WeaveCommandProviderWorkspaceExtension> commands = new HashSet<>();

  public List<WeaveCommand> customCommands() {

    // Each call runs createCommands again on every provider.
    return this.commands.stream().flatMap((factory) -> {
      return Arrays.stream(factory.createCommands());
    }).collect(Collectors.toList());
  }
}
