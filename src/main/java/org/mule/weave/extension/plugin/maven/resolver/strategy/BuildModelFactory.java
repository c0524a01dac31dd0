/*
 * Builds a BuildModel tree by reading the root model's declared modules from disk, recursively,
 * through a supplied ModelLoader. One list of visited model ids is shared across the whole walk,
 * so a module already in the tree is not added again. The root model needs its pom file set, since
 * module paths start from its project directory.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Model;

public class BuildModelFactory {

    public static BuildModel createBuildModel(Model rootModel, ModelLoader modelLoader) {
        BuildModel.Builder builder = BuildModel.builder();
        List<String> visitedModels = new ArrayList<>();
        buildModel(rootModel, builder, visitedModels, modelLoader);
        return builder.build();
    }

    private static void buildModel(Model model, BuildModel.Builder builder, List<String> visitedModels, ModelLoader modelLoader) {
        String modelId = model.getId();
        visitedModels.add(modelId);
        builder.model(model);
        // All listed modules are loaded before the visited check, so a repeated module's pom is
        // still read, but only its first occurrence gets a child builder.
        getModules(model, modelLoader).forEach(subModule -> {
            String subModuleId = subModule.getId();
            if (!visitedModels.contains(subModuleId)) {
                buildModel(subModule, builder.module(), visitedModels, modelLoader);
            }
        });
    }

    private static List<Model> getModules(Model model, ModelLoader modelLoader) {
        File projectDirectory = model.getProjectDirectory();
        return model.getModules().stream().map(
                module -> getSubmodule(projectDirectory + File.separator + module + File.separator + "pom.xml", modelLoader)
        ).collect(Collectors.toList());
    }

    private static Model getSubmodule(String pomFile, ModelLoader modelLoader) {
        // The pom file is set again after loading, so the tree's lookups see the exact path built
        // here whatever the loader does.
        Model submodule = modelLoader.effectiveModel(new File(pomFile));
        submodule.setPomFile(new File(pomFile));
        return submodule;
    }

    public interface ModelLoader {
        Model effectiveModel(File pomFile);
    }
}
