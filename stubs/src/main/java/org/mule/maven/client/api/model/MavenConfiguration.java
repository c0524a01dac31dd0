// Stand-in for the Maven client's configuration (org.mule.maven.client.api.model): local repository and offline mode, the rest empty.
package org.mule.maven.client.api.model;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

public class MavenConfiguration {

    private final File localMavenRepositoryLocation;
    private final boolean offlineMode;

    private MavenConfiguration(File localMavenRepositoryLocation, boolean offlineMode) {
        this.localMavenRepositoryLocation = localMavenRepositoryLocation;
        this.offlineMode = offlineMode;
    }

    public File getLocalMavenRepositoryLocation() {
        return localMavenRepositoryLocation;
    }

    public boolean getOfflineMode() {
        return offlineMode;
    }

    public boolean getIgnoreArtifactDescriptorRepositories() {
        return false;
    }

    public Optional<Properties> getUserProperties() {
        return Optional.empty();
    }

    public Optional<File> getUserSettingsLocation() {
        return Optional.empty();
    }

    public Optional<File> getSettingsSecurityLocation() {
        return Optional.empty();
    }

    public Optional<File> getGlobalSettingsLocation() {
        return Optional.empty();
    }

    public String getGlobalChecksumPolicy() {
        return null;
    }

    public boolean getForcePolicyUpdateAlways() {
        return false;
    }

    public boolean getForcePolicyUpdateNever() {
        return false;
    }

    public Optional<List<String>> getActiveProfiles() {
        return Optional.empty();
    }

    public Optional<List<String>> getInactiveProfiles() {
        return Optional.empty();
    }

    public List<RemoteRepository> getMavenRemoteRepositories() {
        return List.of();
    }

    public static class MavenConfigurationBuilder {

        /**
         * Local repository from the maven.repo.local system property, else ~/.m2/repository;
         * offline when the offline system property is true.
         */
        public MavenConfiguration build() {
            final String localRepository = System.getProperty("maven.repo.local");
            return new MavenConfiguration(localRepository != null ? new File(localRepository)
                    : new File(System.getProperty("user.home"), ".m2" + File.separator + "repository"),
                    Boolean.getBoolean("offline"));
        }
    }
}
