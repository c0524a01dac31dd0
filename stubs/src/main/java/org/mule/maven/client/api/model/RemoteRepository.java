// Stand-in for the Maven client's remote repository descriptor (org.mule.maven.client.api.model).
package org.mule.maven.client.api.model;

import java.net.URL;
import java.util.Optional;

public interface RemoteRepository {

    String getId();

    URL getUrl();

    Optional<Authentication> getAuthentication();
}
