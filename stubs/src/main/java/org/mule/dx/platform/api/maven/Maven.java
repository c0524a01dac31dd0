// Stand-in for the host platform's Maven runner (org.mule.dx.platform.api.maven): runs the mvn command in batch mode.
package org.mule.dx.platform.api.maven;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Maven {

    public MavenExecutionResult executeWithPom(Path pom, List<String> goals) {
        final List<String> command = new ArrayList<>(List.of("mvn", "-B", "-f", pom.toAbsolutePath().toString()));
        command.addAll(goals);
        try {
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new MavenExecutionResult(process.waitFor(), output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + command, e);
        }
    }
}
