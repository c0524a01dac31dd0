package org.mule.weave.extension.plugin.maven;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes poms, and artifacts laid out as in a Maven repository, for the Maven projects tests. */
final class LocalRepository {

    final File root;

    LocalRepository(File root) {
        this.root = root;
    }

    /** A pom of g:a:v with the packaging, then the given xml (modules, dependencies, ...). */
    static String pom(String gav, String packaging, String xml) {
        final String[] c = gav.split(":");
        return "<project><modelVersion>4.0.0</modelVersion><groupId>" + c[0] + "</groupId><artifactId>" + c[1]
                + "</artifactId><version>" + c[2] + "</version><packaging>" + packaging + "</packaging>" + xml + "</project>";
    }

    /** The dependencies element for g:a:v[:type] coordinates. */
    static String deps(String... gavs) {
        return "<dependencies>" + Arrays.stream(gavs).map(gav -> {
            final String[] c = gav.split(":");
            return "<dependency><groupId>" + c[0] + "</groupId><artifactId>" + c[1] + "</artifactId><version>" + c[2]
                    + "</version>" + (c.length > 3 ? "<type>" + c[3] + "</type>" : "") + "</dependency>";
        }).collect(Collectors.joining()) + "</dependencies>";
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Writes folder/pom.xml of a dw-library g:a:v with the dependencies. */
    static File library(File folder, String gav, String... dependencies) throws IOException {
        return write(new File(folder, "pom.xml"), pom(gav, "dw-library", deps(dependencies)));
    }

    /** Installs g:a:v: its pom with the dependencies, and a jar holding the entry (text "{}"). */
    File install(String gav, String entry, String... dependencies) throws IOException {
        final String[] c = gav.split(":");
        final File folder = new File(root, c[0].replace('.', '/') + "/" + c[1] + "/" + c[2]);
        write(new File(folder, c[1] + "-" + c[2] + ".pom"), pom(gav, "jar", deps(dependencies)));
        final File jar = new File(folder, c[1] + "-" + c[2] + ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("{}".getBytes());
        }
        return jar;
    }
}
