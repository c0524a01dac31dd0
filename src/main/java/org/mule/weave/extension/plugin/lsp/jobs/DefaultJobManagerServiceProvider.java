/*
 * Creates one JobManagerService per injector in the constructor, running on the default IDE
 * executor and bound to the protocol service's client, so every consumer shares the same job
 * manager.
 */
package org.mule.weave.extension.plugin.lsp.jobs;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.mule.weave.lsp.IDEExecutors;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.jobs.JobManagerService;

@Singleton
public class DefaultJobManagerServiceProvider implements JobManagerServiceProvider {

  private final JobManagerService jobManagerService;

  @Inject
  public DefaultJobManagerServiceProvider(DataWeaveProtocolService dataWeaveProtocolService) {
    this.jobManagerService = new JobManagerService(IDEExecutors.defaultExecutor(), dataWeaveProtocolService.getClient());
  }

  @Override
  public JobManagerService getJobManagerService() {
    return this.jobManagerService;
  }
}
