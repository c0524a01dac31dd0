// Stand-in for the Maven client's configuration (org.mule.maven.client.api.model): local repository, offline mode, user
// settings, active profiles and remote repositories as the host sets them on the builder; the rest empty.
package org.mule.maven.client.api.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * The remaining getters return fixed values: false flags, a null checksum policy and empty
 * optionals. The active-profile list is kept as passed, while the repository list is copied
 * unmodifiable when built. An unset offline mode falls to Boolean.getBoolean, which is true only
 * when the system property offline equals true, ignoring case. A null localMavenRepositoryLocation
 * given to the builder counts as unset.
 */
public class MavenConfiguration {

    private final File localMavenRepositoryLocation;
    private final boolean offlineMode;
    private final File userSettingsLocation;
    private final List<String> activeProfiles;
    private final List<RemoteRepository> remoteRepositories;

    private MavenConfiguration(File localMavenRepositoryLocation, boolean offlineMode, MavenConfigurationBuilder builder) {
        this.localMavenRepositoryLocation = localMavenRepositoryLocation;
        this.offlineMode = offlineMode;
        this.userSettingsLocation = builder.userSettingsLocation;
        this.activeProfiles = builder.activeProfiles;
        this.remoteRepositories = List.copyOf(builder.remoteRepositories);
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
        return Optional.ofNullable(userSettingsLocation);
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
        return Optional.ofNullable(activeProfiles);
    }

    public Optional<List<String>> getInactiveProfiles() {
        return Optional.empty();
    }

    public List<RemoteRepository> getMavenRemoteRepositories() {
        return remoteRepositories;
    }

    public static class MavenConfigurationBuilder {

        private File localMavenRepositoryLocation;
        private Boolean offlineMode;
        private File userSettingsLocation;
        private List<String> activeProfiles;
        private final List<RemoteRepository> remoteRepositories = new ArrayList<>();

        public MavenConfigurationBuilder localMavenRepositoryLocation(File localMavenRepositoryLocation) {
            this.localMavenRepositoryLocation = localMavenRepositoryLocation;
            return this;
        }

        public MavenConfigurationBuilder offlineMode(boolean offlineMode) {
            this.offlineMode = offlineMode;
            return this;
        }

        public MavenConfigurationBuilder userSettingsLocation(File userSettingsLocation) {
            this.userSettingsLocation = userSettingsLocation;
            return this;
        }

        public MavenConfigurationBuilder activeProfiles(List<String> activeProfiles) {
            this.activeProfiles = activeProfiles;
            return this;
        }

        public MavenConfigurationBuilder remoteRepository(RemoteRepository remoteRepository) {
            this.remoteRepositories.add(remoteRepository);
            return this;
        }

        /**
         * Unless set, the local repository comes from the maven.repo.local system property, else
         * ~/.m2/repository, and offline mode from the offline system property.
         */
        public MavenConfiguration build() {
            final String localRepository = System.getProperty("maven.repo.local");
            return new MavenConfiguration(localMavenRepositoryLocation != null ? localMavenRepositoryLocation
                    : localRepository != null ? new File(localRepository)
                    : new File(System.getProperty("user.home"), ".m2" + File.separator + "repository"),
                    offlineMode != null ? offlineMode : Boolean.getBoolean("offline"), this);
        }
    }
}
