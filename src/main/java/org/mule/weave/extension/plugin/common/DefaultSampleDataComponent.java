/*
 * Maps a DataWeave name identifier to a sample-data folder under the project's samples folder, and
 * treats each immediate subdirectory of that folder as a scenario. getSampleFolderFor only builds
 * the path. The search methods check whether it exists, and the create methods call mkdirs on it.
 * listScenarios and searchScenarioByName both go through searchSampleDataFolderFor, so the read
 * methods never create anything on disk.
 */
package org.mule.weave.extension.plugin.common;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.weave.lsp.project.components.SampleDataComponent;
import org.mule.weave.lsp.project.components.Scenario;
import org.mule.weave.lsp.utils.WeaveDirectoryUtils;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

public class DefaultSampleDataComponent implements SampleDataComponent {

    /**
     * Root that every sample path is resolved against; it is set once in the constructor.
     */
    private File projectFolder;

    public DefaultSampleDataComponent(File projectFolder) {
        this.projectFolder = projectFolder;
    }


    @Override
    public Option<File> searchSampleDataFolderFor(NameIdentifier nameIdentifier) {
        File samplesForThisFile = getSampleFolderFor(nameIdentifier);
        // Only existence is tested, so a plain file at this path is also returned as the folder.
        if(samplesForThisFile.exists()){
            return Option.apply(samplesForThisFile);
        }
        return Option.empty();
    }


    @Override
    public File createSampleDataFolderFor(NameIdentifier nameIdentifier) {
        File samplesForThisFile = getSampleFolderFor(nameIdentifier);
        // mkdirs also creates a missing samples folder. Its result is ignored.
        samplesForThisFile.mkdirs();
        return samplesForThisFile;
    }

    @Override
    public File createSampleDataFolderFor(NameIdentifier nameIdentifier, Option<String> uri) {
        // The uri is ignored, so the folder location depends only on the identifier.
        return createSampleDataFolderFor(nameIdentifier);
    }

    public File getSampleFolderFor(NameIdentifier nameIdentifier) {
        // Resulting path is projectFolder/<SAMPLES_FOLDER>/<toFolderName(identifier)>; nothing is
        // checked or created here.
        File sampleFolder = new File(this.projectFolder, WeaveDirectoryUtils.SAMPLES_FOLDER());
        return new File(sampleFolder, WeaveDirectoryUtils.toFolderName(nameIdentifier));
    }

    @Override
    public Scenario[] listScenarios(NameIdentifier nameIdentifier) {
        // Each subdirectory becomes a Scenario named after that directory, and plain files are
        // skipped; a missing samples folder leaves the Option empty.
        Option<Scenario[]> maybeScenario = searchSampleDataFolderFor(nameIdentifier).map(f -> listDirectories(f).map(file -> {
            return new Scenario(file, file.getName());
        }).toArray(Scenario[]::new));
        if (maybeScenario.isDefined()) {
            return maybeScenario.get();
        }
        // An empty array rather than null, so callers can stream the result directly.
        return new Scenario[0];
    }

    private static Stream<File> listDirectories(File f) {
        File[] listFiles = f.listFiles(File::isDirectory);
        // listFiles returns null when f is not a directory or cannot be read, and both cases fall
        // back to an empty stream.
        if (listFiles == null || listFiles.length == 0) {
            return Stream.empty();
        }
        return Arrays.stream(listFiles);
    }


    @Override
    public Option<Scenario> searchScenarioByName(NameIdentifier nameIdentifier, String scenarioName) {
        // Matches the directory name exactly and case-sensitively, and returns the first match in
        // listing order.
        Optional<Scenario> first = Arrays.stream(listScenarios(nameIdentifier)).filter(s -> {
            return s.file().getName().equals(scenarioName);
        }).findFirst();
        if (first.isPresent()) {
            return Option.apply(first.get());
        }
        return Option.empty();
    }
}
