/*
 * Holds a tree of project models, a root with nested modules, and answers lookups about it by
 * walking the tree in preorder. The nested Builder grows the tree top-down and builds it
 * bottom-up. The lookup methods back a workspace reader, so module artifacts can be found on disk.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.model.Model;
import org.eclipse.aether.artifact.Artifact;

public class BuildModel {

    private final Model model;

    private final List<BuildModel> modules;

    public BuildModel(Model model, List<BuildModel> modules) {
        this.model = model;
        this.modules = modules;
    }

    public Model getModel() {
        return model;
    }

    public List<BuildModel> getModules() {
        return modules;
    }

    /**
     * Walks in preorder: this model, then each module's subtree in list order. A root with modules
     * A (holding A1) and B gives [root, A, A1, B].
     */
    public List<BuildModel> getAllModels() {
        return Stream.concat(Stream.of(this),
                        getModules().stream().flatMap(m -> {
                            return m.getAllModels().stream();
                        }))
                .collect(Collectors.toList());
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {

        return model.getId();
    }

    public String printTree() {
        return printTree("", true).trim();
    }

    /**
     * Each line is the prefix, a branch mark and the model id. Children under a last branch indent
     * with spaces and others with a vertical bar, so a root with A and B renders "└─ root", "   ├─
     * A", "   └─ B"; the outer trim drops the final newline.
     */
    private String printTree(String prefix, boolean isTail) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(isTail ? "└─ " : "├─ ");
        sb.append(this.model.getId()).append("\n");
        // Every child but the last is drawn as a middle branch. With no modules, size()-1 is -1
        // and the loop is skipped.
        for (int i = 0; i < this.modules.size() - 1; i++) {
            sb.append(modules.get(i).printTree(prefix + (isTail ? "   " : "│  "), false));
        }
        if (modules.size() > 0) {
            sb.append(modules.get(modules.size() - 1)
                    .printTree(prefix + (isTail ? "   " : "│  "), true));
        }

        return sb.toString();
    }

    /**
     * Matches on groupId, artifactId and version, returning the first hit in preorder, or null
     * when no module matches.
     */
    public File findArtifact(Artifact artifact) {
        return getAllModels().stream().map(bm -> bm.getModel())
                .filter(m -> m.getGroupId().equals(artifact.getGroupId()) && m.getArtifactId().equals(artifact.getArtifactId()) && m.getVersion().equals(artifact.getVersion()))
                .map(m -> {
                    if (artifact.getExtension().equals("pom")) {
                        return m.getPomFile();
                    } else {
                        // Non-pom artifacts map to the module's build output directory, with a
                        // literal ${project.basedir} replaced by the absolute project directory.
                        return new File(m.getBuild().getOutputDirectory().replace("${project.basedir}", m.getProjectDirectory().getAbsolutePath()));
                    }
                }).findFirst().orElse(null);
    }

    public List<String> findVersions(Artifact artifact) {
        return getAllModels().stream().map(bm -> bm.getModel()).
                filter(m -> m.getGroupId().equals(artifact.getGroupId()) && m.getArtifactId().equals(artifact.getArtifactId()) && m.getVersion().equals(artifact.getVersion()))
                .map(m -> m.getVersion()).collect(Collectors.toList());
    }

    public boolean isLoadedFrom(File pomFile) {
        return getAllModels().stream().filter(module -> {
            // File.equals compares paths as written, so two spellings of the same location do not
            // match.
            return module.getModel().getPomFile().equals(pomFile);
        }).findAny().isPresent();
    }

    public static class Builder {

        private Model model;

        private List<Builder> modulesBuilders = new ArrayList<>();

        public Builder model(Model model) {
            this.model = model;
            return this;
        }

        /**
         * Registers a child builder and returns it for the caller to fill. The parent's build then
         * builds each registered child.
         */
        public Builder module() {
            Builder builder = new Builder();
            modulesBuilders.add(builder);
            return builder;
        }

        public BuildModel build() {
            // Fails with NullPointerException if this builder, or any child reached through
            // module(), never received a model.
            Objects.requireNonNull(this.model, "model cannot be null");
            return new BuildModel(this.model, this.modulesBuilders.stream().map(Builder::build).collect(Collectors.toList()));
        }
    }

}
