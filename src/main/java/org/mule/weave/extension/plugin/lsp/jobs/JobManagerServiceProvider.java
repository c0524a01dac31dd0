/*
 * Lets injected components get the shared JobManagerService without depending on how it is built.
 */
package org.mule.weave.extension.plugin.lsp.jobs;

import org.mule.weave.lsp.jobs.JobManagerService;

public interface JobManagerServiceProvider {


  public JobManagerService getJobManagerService();
}
