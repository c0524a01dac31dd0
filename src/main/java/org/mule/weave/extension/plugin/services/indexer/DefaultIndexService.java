/*
 * Keeps a project's index partitions current: one DefaultIndexPartition per indexer extension,
 * keyed by the indexer's id. injectContext must run before initialize, which registers handlers on
 * the project's internal event bus. initialized then builds the partitions and indexes every
 * project file on a ForkJoinPool. File creation, change and deletion, library addition and
 * removal, and structure changes each redo part of this work through indexFile and removeFile.
 * That work is wrapped in started and finished events on the shared event bus.
 */
package org.mule.weave.extension.plugin.services.indexer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.events.IndexingFinishedEvent;
import org.mule.weave.extension.api.events.IndexingStartedEvent;
import org.mule.weave.extension.api.extension.indexer.IndexPartition;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.extension.api.extension.indexer.IndexerID;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.api.services.indexer.IndexService;
import org.mule.weave.extension.plugin.project.ProjectExtensionsManager;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.events.OnProjectStructureChanged;
import org.mule.weave.lsp.project.events.ProjectStructureChangedEvent;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.VFUtils;
import org.mule.weave.lsp.vfs.ArtifactVirtualFileSystem;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;
import org.mule.weave.lsp.vfs.events.LibrariesAddedEvent;
import org.mule.weave.lsp.vfs.events.LibrariesRemovedEvent;
import org.mule.weave.lsp.vfs.events.OnLibrariesAdded;
import org.mule.weave.lsp.vfs.events.OnLibrariesRemoved;
import org.mule.weave.lsp.vfs.events.OnProjectVirtualFileChangedEvent;
import org.mule.weave.lsp.vfs.events.OnProjectVirtualFileCreatedEvent;
import org.mule.weave.lsp.vfs.events.OnProjectVirtualFileDeletedEvent;
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileChangedEvent;
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileCreatedEvent;
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileDeletedEvent;
import org.mule.weave.v2.api.tooling.internal.DefaultDWAstNode;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.inspector.NoInspector$;
import org.mule.weave.v2.parser.DocumentParser;
import org.mule.weave.v2.parser.ast.AstNode;
import org.mule.weave.v2.parser.phase.ParsingResult;
import org.mule.weave.v2.parser.phase.PhaseResult;
import org.mule.weave.v2.scope.AstNavigator;
import org.mule.weave.v2.sdk.ParsingContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Default implementation for {@link IndexService}
 */
public class DefaultIndexService implements IndexService, ProjectKindContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIndexService.class);
    /**
     * The scheduler thread, the per-library tasks and the event handlers all touch this map, so it
     * is concurrent.
     */
    private final Map<IndexerID<?, ?>, DefaultIndexPartition<?, ?>> partitions;
    /**
     * Runs the full project pass and the per-library tasks. With the no-argument constructor, its
     * parallelism equals the number of available processors.
     */
    private final ForkJoinPool scheduler;
    private final ProjectExtensionsManager extensionsManager;
    private final Project project;
    private final IEventBus eventBus;
    /**
     * These four fields are set only by injectContext and stay null until it runs.
     */
    private InternalEventBus internalEventBus;
    private ClientLogger clientLogger;
    private ProjectFileSystemService projectVirtualFileSystem;
    private ProjectMetadata projectMetadata;

    public DefaultIndexService(ProjectExtensionsManager extensionsManager, Project project, IEventBus eventBus) {
        this.partitions = new ConcurrentHashMap<>();
        this.scheduler = new ForkJoinPool();
        this.extensionsManager = extensionsManager;
        this.project = project;
        this.eventBus = eventBus;
    }

    @Override
    public void initialize() {
        // A new structure may bring a different set of indexers, so all partitions are dropped.
        // initialized then rebuilds them and starts a fresh full pass.
        this.internalEventBus.register(ProjectStructureChangedEvent.PROJECT_STRUCTURE_CHANGED(), (OnProjectStructureChanged) (previousProjectStructure, newProjectStructure) -> {
            this.partitions.clear();
            this.initialized();
        });
        this.internalEventBus.register(LibrariesRemovedEvent.LIBRARIES_REMOVED(), (OnLibrariesRemoved) libraries -> {
            this.clientLogger.logInfo(String.format("Indexing started on project: '%s'", project.getLocation()));
            this.eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));
            // Every file of a removed library is cleared, whether or not it is DataWeave; a URI
            // that was never indexed finds nothing to remove.
            for (ArtifactVirtualFileSystem library : libraries) {
                Iterator<VirtualFile> virtualFileIterator = library.listFiles();
                while (virtualFileIterator.hasNext()) {
                    VirtualFile next = virtualFileIterator.next();
                    removeFile(next);
                }
            }
            this.eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata));
            this.clientLogger.logInfo(String.format("Indexing finished on project: '%s'", project.getLocation()));
        });
        this.internalEventBus.register(LibrariesAddedEvent.LIBRARIES_ADDED(), (OnLibrariesAdded) vfs -> {
            long librariesIndexStart = System.currentTimeMillis();
            clientLogger.logInfo(String.format("Indexing started on project: '%s'", project.getLocation()));
            this.eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));
            // One task per library: two added libraries are indexed in parallel, while the files
            // inside each library are indexed in order.
            List<Callable<Object>> indexers = Arrays.stream(vfs).map(vf -> (Callable<Object>) () -> {
                long start = System.currentTimeMillis();
                Iterator<VirtualFile> virtualFileIterator = vf.listFiles();
                while (virtualFileIterator.hasNext()) {
                    VirtualFile next = virtualFileIterator.next();
                    indexFile(next);
                }
                LOGGER.debug("Indexing: '{}' took {}ms", vf.artifactId(), System.currentTimeMillis() - start);
                return null;
            }).collect(Collectors.toList());
            // invokeAll blocks until every task has ended, so the finished event and the reported
            // time cover all libraries.
            this.scheduler.invokeAll(indexers);
            this.eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata));
            this.clientLogger.logInfo(String.format("Indexing all libraries finished on project '%s' took %sms", project.getLocation(), System.currentTimeMillis() - librariesIndexStart));

        });
        this.internalEventBus.register(ProjectVirtualFileDeletedEvent.VIRTUAL_FILE_DELETED(), (OnProjectVirtualFileDeletedEvent) vf -> {
            this.eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));
            this.removeFile(vf);
            this.eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata));
        });
        this.internalEventBus.register(ProjectVirtualFileCreatedEvent.VIRTUAL_FILE_CREATED(), (OnProjectVirtualFileCreatedEvent) vf -> {
            this.eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));
            this.indexFile(vf);
            this.eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata));
        });
        this.internalEventBus.register(ProjectVirtualFileChangedEvent.VIRTUAL_FILE_CHANGED(), (OnProjectVirtualFileChangedEvent) vf -> {
            this.eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));
            this.indexFile(vf);
            this.eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata));
        });
    }

    private void removeFile(VirtualFile vf) {
        // Each partition may hold entries for the URI, so every partition is told to clear it.
        this.partitions.values().forEach(partition -> partition.removeEntries(vf.url()));
    }

    private void indexFile(VirtualFile vf) {
        // Only DataWeave files are parsed; any other file is skipped and keeps whatever entries it
        // had.
        if (VFUtils.isDWFile(vf.url())) {
            // Old entries go first because DefaultIndexPartition.index only appends. Without this
            // step, a changed file would keep its earlier values listed next to the new ones.
            this.partitions.values().forEach(partition -> partition.removeEntries(vf.url()));
            // Each call builds its own parser, so concurrent callers share no parser.
            DocumentParser documentParser = new DocumentParser(1, NoInspector$.MODULE$);
            PhaseResult<ParsingResult<AstNode>> parse = documentParser.parse(vf.asResource(), ParsingContextFactory.createParsingContext(vf.getNameIdentifier(), false));
            // When parsing yields no result, the file is left with no entries, since they were
            // already removed above.
            if (parse.hasResult()) {
                AstNode node = parse.getResult().astNode();
                // The same wrapped node is handed to every partition, so all indexers work from a
                // single parse of the file.
                DefaultDWAstNode defaultDWAstNode = new DefaultDWAstNode(node, new AstNavigator(node), Option.empty(), Option.empty());
                this.partitions.values().forEach(partition -> partition.index(vf.url(), defaultDWAstNode));

            }
        }
    }

    @Override
    public void initialized() {
        // Partitions are stored by indexer id, so an id that appears again replaces its earlier
        // partition along with that partition's entries.
        List<IndexerExtension<?, ?>> indexerExtensions = this.extensionsManager.indexersFor(this.project);
        for (IndexerExtension<?, ?> indexerExtension : indexerExtensions) {
            LOGGER.debug("Registering indexer: {} ", indexerExtension.id());
            this.partitions.put(indexerExtension.id(), new DefaultIndexPartition<>(indexerExtension));
        }
        // The full pass runs asynchronously. initialized returns as soon as the partitions exist,
        // and queries made before the pass ends see a partial index.
        this.scheduler.execute(() -> {
            long start = System.currentTimeMillis();
            this.clientLogger.logInfo(String.format("Indexing started on project: '%s'", project.getName()));
            this.eventBus.fireEvent(new IndexingStartedEvent(projectMetadata));
            Iterator<VirtualFile> virtualFileIterator = this.projectVirtualFileSystem.listFiles();
            while (virtualFileIterator.hasNext()) {
                this.indexFile(virtualFileIterator.next());
            }
            this.eventBus.fireEvent(new IndexingFinishedEvent(projectMetadata));
            this.clientLogger.logInfo(String.format("Indexing finished on project: '%s' took %sms", project.getName(), System.currentTimeMillis() - start));
        });
    }

    @Override
    public <K, V> IndexPartition<K, V> partitionOf(IndexerID<K, V> id) {
        // Unchecked cast from the map's wildcard type. An id with no registered indexer gives
        // null.
        return (IndexPartition<K, V>) this.partitions.get(id);
    }


    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // The event bus, logger, project file system and metadata that every handler uses come
        // from the project kind and its context.
        this.internalEventBus = projectKind.eventBus();
        this.clientLogger = context.loggerFactory().createLogger(DefaultIndexService.class);
        this.projectVirtualFileSystem = projectKind.toolingService(ProjectFileSystemService.class);
        this.projectMetadata = context.projectMetadata();
    }
}
