/*
 * Build component whose build and test-build steps do nothing; one shared instance is used.
 */
package org.mule.weave.extension.plugin.common;

import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;

public class DefaultBuilderComponent implements WeaveBuildComponent {

  /**
   * The shared instance that DefaultBuilderComponentFactory returns for every project.
   */
  public static DefaultBuilderComponent INSTANCE = new DefaultBuilderComponent();

  @Override
  public void build() {

  }

  @Override
  public void buildWithTests() {

  }
}
