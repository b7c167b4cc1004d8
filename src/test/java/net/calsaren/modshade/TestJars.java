/*
 * Writes small jars for tests from maps of entry name to bytes, in the map's iteration order. The
 * varargs form fills each entry with the bytes of its own name, which is enough for code that
 * reads only entry names.
 */
package net.calsaren.modshade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Writes small jars for the tests. */
public final class TestJars {

    private TestJars() {
    }

    public static Path write(Path jar, Map<String, byte[]> entries) throws IOException {
        // Creates missing parent folders, so tests may write into fresh subfolders such as libs/.
        Files.createDirectories(jar.getParent());
        try (var output = new JarOutputStream(Files.newOutputStream(jar))) {
            for (var entry : entries.entrySet()) {
                output.putNextEntry(new JarEntry(entry.getKey()));
                output.write(entry.getValue());
                output.closeEntry();
            }
        }
        return jar;
    }

    /** Each entry holds its own name. */
    public static Path write(Path jar, String... entryNames) throws IOException {
        var entries = new LinkedHashMap<String, byte[]>();
        for (var name : entryNames) {
            entries.put(name, name.getBytes());
        }
        return write(jar, entries);
    }
}
