/*
 * Fluent builder for a WeaveProjectStructure. addModule, addRoot and addTarget each return a child
 * builder already registered with its parent, so callers fill the child in place with no separate
 * attach call. Nothing is converted until the top-level build, which walks every module builder
 * and, through it, every root and target builder, turning lists into arrays and merging targets by
 * kind.
 */
package org.mule.weave.extension.api.component.structure;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeaveProjectStructureBuilder {

    /**
     * Kept in insertion order, which becomes the order of the modules array.
     */
    private final List<ModuleStructureBuilder> modules = new ArrayList<>();

    public ModuleStructureBuilder addModule() {
        final ModuleStructureBuilder module = new ModuleStructureBuilder();
        modules.add(module);
        return module;
    }

    public WeaveProjectStructure build() {
        // Each call makes new arrays and a new target map, so building twice gives independent
        // structures that reflect the builders' contents at that moment.
        return new WeaveProjectStructure(modules.stream().map(ModuleStructureBuilder::build).toArray(WeaveModuleStructure[]::new));
    }

    public static class ModuleStructureBuilder {

        /**
         * Stays null when withName is never called; build passes it through unchecked.
         */
        private String name;
        private final List<RootStructureBuilder> roots = new ArrayList<>();
        private final List<File> descriptors = new ArrayList<>();
        /**
         * Several targets may share a kind; build merges them.
         */
        private final List<TargetStructureBuilder> targets = new ArrayList<>();

        public ModuleStructureBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public RootStructureBuilder addRoot() {
            final RootStructureBuilder root = new RootStructureBuilder();
            roots.add(root);
            return root;
        }

        /**
         * The kind names the descriptor format, for example "pom".
         */
        public ModuleStructureBuilder addDescriptor(String kind, File file) {
            descriptors.add(file);
            return this;
        }

        public TargetStructureBuilder addTarget() {
            final TargetStructureBuilder target = new TargetStructureBuilder();
            targets.add(target);
            return target;
        }

        /**
         * Package-private, called from WeaveProjectStructureBuilder.build.
         */
        WeaveModuleStructure build() {
            final Map<WeaveTargetKind, List<File>> targetDirs = new LinkedHashMap<>();
            // Merges directories by kind in first-seen order: targets CLASS [a], TEST_CLASS [c],
            // CLASS [b] give {CLASS: [a, b], TEST_CLASS: [c]}.
            targets.forEach(t -> targetDirs.computeIfAbsent(t.kind, k -> new ArrayList<>()).addAll(t.dirs));
            return new WeaveModuleStructure(name, roots.stream().map(RootStructureBuilder::build).toArray(WeaveRootStructure[]::new),
                    descriptors.toArray(new File[0]), targetDirs);
        }
    }

    public static class RootStructureBuilder {

        /**
         * Null unless withKind is called; build does not check it.
         */
        private WeaveRootKind kind;
        private final List<File> sources = new ArrayList<>();
        private final List<File> resources = new ArrayList<>();

        public RootStructureBuilder withKind(WeaveRootKind kind) {
            this.kind = kind;
            return this;
        }

        public RootStructureBuilder addSource(File source) {
            sources.add(source);
            return this;
        }

        /**
         * Appends to, rather than replaces, sources already added with addSource.
         */
        public RootStructureBuilder addSources(List<File> sources) {
            this.sources.addAll(sources);
            return this;
        }

        public RootStructureBuilder addResources(List<File> resources) {
            this.resources.addAll(resources);
            return this;
        }

        WeaveRootStructure build() {
            return new WeaveRootStructure(kind, sources.toArray(new File[0]), resources.toArray(new File[0]));
        }
    }

    public static class TargetStructureBuilder {

        /**
         * Has no build method of its own; ModuleStructureBuilder reads kind and dirs directly.
         */
        private WeaveTargetKind kind;
        private final List<File> dirs = new ArrayList<>();

        public TargetStructureBuilder addTargetDir(File dir) {
            dirs.add(dir);
            return this;
        }

        public TargetStructureBuilder withKind(WeaveTargetKind kind) {
            this.kind = kind;
            return this;
        }
    }
}
