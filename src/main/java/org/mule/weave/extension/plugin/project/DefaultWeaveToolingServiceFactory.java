/*
 * Builds WeaveToolingService instances that share one global virtual file system, the custom
 * module loaders, a symbols index and a set of annotation processors. The constructor fixes those
 * shared pieces, while the data format descriptor provider is set afterwards and read by each
 * create call, so the setter must run before create for the provider to be passed in. Each create
 * call returns a new tooling service configured the same way.
 */
package org.mule.weave.extension.plugin.project;

import java.util.Arrays;
import java.util.List;

import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorBinding;
import org.mule.weave.lsp.indexer.LSPWeaveIndexService;
import org.mule.weave.lsp.services.AgentBasedDataFormatDescriptorProviderService;
import org.mule.weave.lsp.services.WeaveToolingServiceFactory;
import org.mule.weave.lsp.vfs.resource.CustomLoaderResourceResolver;
import org.mule.weave.v2.editor.SpecificModuleResourceResolver;
import org.mule.weave.v2.editor.VirtualFileSystem;
import org.mule.weave.v2.editor.WeaveToolingService;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

public class DefaultWeaveToolingServiceFactory implements WeaveToolingServiceFactory {

  private final VirtualFileSystem globalVFS;
  private final List<CustomLoaderResourceResolver> customLoaderResourceResolvers;
  private final LSPWeaveIndexService indexService;
  private final WeaveAnnotationProcessorBinding[] customAnnotationProcessorBindings;
  private AgentBasedDataFormatDescriptorProviderService descriptorProviderService;

  public DefaultWeaveToolingServiceFactory(VirtualFileSystem globalVFS,
                                           List<CustomLoaderResourceResolver> customLoaderResourceResolvers,
                                           LSPWeaveIndexService indexService,
                                           WeaveAnnotationProcessorBinding[] customAnnotationProcessorBindings) {
    this.globalVFS = globalVFS;
    this.customLoaderResourceResolvers = customLoaderResourceResolvers;
    this.indexService = indexService;
    this.customAnnotationProcessorBindings = customAnnotationProcessorBindings;
  }

  public void setDescriptorProviderService(AgentBasedDataFormatDescriptorProviderService descriptorProviderService) {
    this.descriptorProviderService = descriptorProviderService;
  }

  @Override
  public WeaveToolingService create() {
    // Pairs each custom resolver with the loader it reports, giving the tooling service one
    // SpecificModuleResourceResolver per resolver, in list order.
    SpecificModuleResourceResolver[] specificLoaders = this.customLoaderResourceResolvers
      .stream().map((clr) -> new SpecificModuleResourceResolver(clr.loader(), clr)).toArray(SpecificModuleResourceResolver[]::new);
    WeaveToolingService toolingService = new WeaveToolingService(this.globalVFS, this.descriptorProviderService, specificLoaders);
    // Processors are registered under the fully qualified name of their binding's resource
    // identifier, with no loader attached since the NameIdentifier gets Option.empty().
    Arrays.stream(customAnnotationProcessorBindings).forEach((binding) ->
      toolingService.registerAnnotationProcessor(new NameIdentifier(binding.getResourceIdentifier().getFQNIdentifier(), Option.empty()), binding.getAnnotationProcessor()));
    toolingService.withSymbolsIndexService(this.indexService);
    return toolingService;
  }
}
