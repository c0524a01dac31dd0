/*
 * Turns an injected Maven configuration into one shared loader that serves both dependency
 * resolution and effective-model reading, tied to the workspace lifecycle. initialize builds the
 * loader and then opens a one-shot latch. getMavenModelLoader blocks on that latch, while
 * getDependencyResolver reads the field directly. stop closes the loader and clears the field, so
 * both getters return null afterwards.
 */
package org.mule.weave.extension.plugin.maven.resolver;

import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.maveniverse.maven.mima.context.ContextOverrides;
import eu.maveniverse.maven.mima.context.Runtimes;

import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.mule.dx.platform.api.Context;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.maven.client.api.model.MavenConfiguration;

@Singleton
public class DefaultMavenManager implements MavenManager, WorkspaceLifecycle {

    /**
     * Read once, in initialize, to build the configuration the loader is created from.
     */
    private MavenConfiguration.MavenConfigurationBuilder mavenConfigurationBuilder;

    private MavenResolverModelLoader mavenResolverModelLoader;

    /**
     * Has a count of one and is released once by initialize, whether or not building the loader
     * succeeded. It is never reset, so calls made after stop do not block.
     */
    private CountDownLatch initialized;

    @Inject
    public DefaultMavenManager(MavenConfiguration.MavenConfigurationBuilder mavenConfigurationBuilder) {
        this.initialized = new CountDownLatch(1);
        this.mavenConfigurationBuilder = mavenConfigurationBuilder;
    }

    @Override
    public MavenDependencyResolver getDependencyResolver() {
        // Does not wait on the latch, so this returns null until initialize has finished, and
        // again after stop.
        return mavenResolverModelLoader;
    }

    @Override
    public MavenModelLoader getMavenModelLoader() {
        // Blocks until initialize has run. If initialize failed, the field is still null and null
        // is what gets returned.
        try {
            initialized.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through, returning whatever the field holds at
            // that moment, possibly null.
            Thread.currentThread().interrupt();
        }
        return mavenResolverModelLoader;
    }

    /**
     * Maps each configuration option onto MIMA context overrides and creates a runtime context
     * from them. Errors from an unknown checksum policy name or from context creation propagate to
     * initialize.
     */
    private MavenResolverModelLoader createMavenResolverModelLoader(MavenConfiguration mavenConfiguration) {
        ContextOverrides.Builder builder = ContextOverrides.create()
                .offline(mavenConfiguration.getOfflineMode())
                .ignoreArtifactDescriptorRepositories(mavenConfiguration.getIgnoreArtifactDescriptorRepositories())
                .userProperties(mavenConfiguration.getUserProperties()
                        .map(properties -> Maps.newHashMap(Maps.fromProperties(properties)))
                        .orElse(Maps.newHashMap()))
                .withLocalRepositoryOverride(mavenConfiguration.getLocalMavenRepositoryLocation().toPath());


        mavenConfiguration.getUserSettingsLocation().ifPresent(file -> {
            builder.withUserSettingsXmlOverride(file.toPath());
            builder.withUserSettings(true);
        });
        mavenConfiguration.getSettingsSecurityLocation().ifPresent(file -> {
            builder.withUserSettingsSecurityXmlOverride(file.toPath());
        });
        mavenConfiguration.getGlobalSettingsLocation().ifPresent(file -> {
            builder.withGlobalSettingsXmlOverride(file.toPath());
        });

        if (mavenConfiguration.getGlobalChecksumPolicy() != null) {
            // The policy name is upper-cased to match the enum, so "warn" becomes WARN. A name
            // with no matching constant throws IllegalArgumentException.
            builder.checksumPolicy(ContextOverrides.ChecksumPolicy.valueOf(mavenConfiguration.getGlobalChecksumPolicy().toUpperCase()));
        }

        if (mavenConfiguration.getForcePolicyUpdateAlways()) {
            builder.snapshotUpdatePolicy(ContextOverrides.SnapshotUpdatePolicy.ALWAYS);
        }
        // Checked after the ALWAYS flag, so when both flags are set NEVER wins.
        if (mavenConfiguration.getForcePolicyUpdateNever()) {
            builder.snapshotUpdatePolicy(ContextOverrides.SnapshotUpdatePolicy.NEVER);
        }

        mavenConfiguration.getActiveProfiles().ifPresent(profiles -> {
            builder.withActiveProfileIds(profiles);
        });
        mavenConfiguration.getInactiveProfiles().ifPresent(profiles -> {
            builder.withInactiveProfileIds(profiles);
        });

        // PREPEND places the configured repositories before the ones the context already has.
        builder.addRepositoriesOp(ContextOverrides.AddRepositoriesOp.PREPEND);
        builder.repositories(mavenConfiguration.getMavenRemoteRepositories().stream().map(repositoryDescriptor -> {
            // Each descriptor becomes a repository with the "default" layout. Credentials are
            // attached only when the descriptor carries authentication.
            RemoteRepository.Builder repositoryBuilder = new RemoteRepository.Builder(repositoryDescriptor.getId(), "default",
                    repositoryDescriptor.getUrl().toExternalForm());
            repositoryDescriptor.getAuthentication().ifPresent(authentication -> repositoryBuilder.setAuthentication(new AuthenticationBuilder()
                    .addUsername(authentication.getUsername())
                    .addPassword(authentication.getPassword())
                    .build()));
            return repositoryBuilder.build();
        }).collect(Collectors.toList()));

        // The runtime is looked up through the context class loader, so point it at this plugin's loader
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(MavenResolverModelLoader.class.getClassLoader());
            ContextOverrides contextOverrides = builder.build();
            return new MavenResolverModelLoader(Runtimes.INSTANCE.getRuntime().create(contextOverrides));
        } finally {
            // Runs even when context creation throws, so the caller's class loader is always put
            // back.
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    @Override
    public void initialize(final Context context) {
        try {
            this.mavenResolverModelLoader = createMavenResolverModelLoader(mavenConfigurationBuilder.build());
        } finally {
            // Counting down in finally releases threads waiting in getMavenModelLoader even when
            // building fails; the exception still reaches the caller.
            initialized.countDown();
        }
    }

    /**
     * Nothing to do here, because all setup happens in initialize.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {
        // Any failure while closing is swallowed, and the field is cleared in every case, so stop
        // can be called more than once.
        try {
            if (this.mavenResolverModelLoader != null) {
                this.mavenResolverModelLoader.close();
            }
        } catch (Exception e) {
            // Ignored
        } finally {
            this.mavenResolverModelLoader = null;
        }
    }
}
