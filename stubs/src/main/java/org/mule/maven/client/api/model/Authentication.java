// Stand-in for the Maven client's repository credentials (org.mule.maven.client.api.model).
package org.mule.maven.client.api.model;

public interface Authentication {

    String getUsername();

    String getPassword();
}
