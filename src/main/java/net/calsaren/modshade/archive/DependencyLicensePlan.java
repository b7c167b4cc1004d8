/*
 * Builds the list of license, notice and copying files to copy out of dependency jars into a
 * separate folder per dependency under META-INF/licenses. Only regular files are read. Dependency
 * files are grouped by their sanitized file name, and a name shared by several files gets a
 * SHA-256 suffix of each file's content. Each jar's non-directory entries that match PATTERNS are
 * sorted by name and checked for unsafe paths. Each is then mapped to
 * DIRECTORY/directoryName/entryName, with the first mapping kept for any output name. Every stage
 * sorts, so the result does not depend on the Set's iteration order.
 */
package net.calsaren.modshade.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.gradle.api.InvalidUserDataException;

/** Deterministically maps resolved dependency license files into the final ModShade archive. */
public final class DependencyLicensePlan {

    /**
     * Example: entry "LICENSE" in "gson.jar" is written as "META-INF/licenses/gson.jar/LICENSE".
     */
    public static final String DIRECTORY = "META-INF/licenses";

    /**
     * The archive finalizer also adds these patterns to its excludes when license copying is on.
     */
    public static final List<String> PATTERNS = List.of(
            "LICENSE*",
            "META-INF/LICENSE*",
            "META-INF/LICENSES/**",
            "META-INF/licenses/**",
            "NOTICE*",
            "META-INF/NOTICE*",
            "COPYING*",
            "META-INF/COPYING*"
    );

    private DependencyLicensePlan() {
    }

    /**
     * The result is ordered by directory name, then by entry name. A regular file that is not a
     * zip makes the JarFile constructor throw IOException, and an unsafe entry name throws
     * InvalidUserDataException; either one aborts the whole plan.
     */
    public static Plan create(Set<File> dependencyFiles) throws IOException {
        var entries = new LinkedHashMap<String, LicenseEntry>();

        for (var dependency : dependencyArchives(dependencyFiles)) {
            try (var jarFile = new JarFile(dependency.path().toFile())) {
                jarFile.stream()
                        .filter(entry -> !entry.isDirectory())
                        .filter(entry -> ArchiveEntryMatcher.matchesEntry(PATTERNS, entry.getName()))
                        .sorted(Comparator.comparing(ZipEntry::getName))
                        .forEach(entry -> {
                            // The check runs before the output path is built, so a ".." segment
                            // cannot climb out of the dependency's own folder.
                            requireSafeEntryName(dependency.path(), entry.getName());
                            String outputName = DIRECTORY + "/" + dependency.directoryName() + "/" + entry.getName();
                            // An output name repeats only when two archives get the same directory
                            // name, which takes identical content; the first one is kept.
                            entries.putIfAbsent(outputName, new LicenseEntry(dependency.path(), entry.getName(), outputName));
                        });
            }
        }

        // The Plan constructor copies the list again, so the plan's entries cannot be changed.
        return new Plan(List.copyOf(entries.values()));
    }

    /**
     * Sorting by file name before grouping fixes the order inside each group. Missing paths and
     * directories are dropped without notice.
     */
    private static List<DependencyArchive> dependencyArchives(Set<File> dependencyFiles) throws IOException {
        var pathsByName = new LinkedHashMap<String, List<Path>>();
        dependencyFiles.stream()
                .map(File::toPath)
                .filter(Files::isRegularFile)
                .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                .forEach(path -> pathsByName.computeIfAbsent(sanitize(path.getFileName().toString()), ignored -> new ArrayList<>())
                        .add(path));

        var archives = new ArrayList<DependencyArchive>();
        for (var entry : pathsByName.entrySet()) {
            for (var path : entry.getValue()) {
                // Example: "a b.jar" and "a_b.jar" both sanitize to "a_b.jar", so each becomes
                // "a_b.jar-" plus the hex digest of its own content. A unique name is used
                // unchanged.
                var directoryName = entry.getValue().size() == 1 ? entry.getKey() : entry.getKey() + "-" + sha256(path);
                archives.add(new DependencyArchive(path, directoryName));
            }
        }
        return archives.stream().sorted(Comparator.comparing(DependencyArchive::directoryName)).toList();
    }

    private static void requireSafeEntryName(Path dependencyArchive, String entryName) {
        // Rejects absolute paths, backslash separators and NUL characters.
        if (entryName.startsWith("/") || entryName.indexOf('\\') >= 0 || entryName.indexOf('\0') >= 0) {
            throw unsafeEntryName(dependencyArchive, entryName);
        }
        // The -1 limit keeps trailing empty segments. Empty segments such as in "a//b" pass; only
        // "." and ".." segments are rejected.
        for (var segment : entryName.split("/", -1)) {
            if (".".equals(segment) || "..".equals(segment)) {
                throw unsafeEntryName(dependencyArchive, entryName);
            }
        }
    }

    private static InvalidUserDataException unsafeEntryName(Path dependencyArchive, String entryName) {
        return new InvalidUserDataException("Dependency " + dependencyArchive + " has an unsafe license entry path: " + entryName);
    }

    /**
     * Example: "my lib(1).jar" becomes "my_lib_1_.jar". A name that sanitizes to "", "." or ".."
     * falls back to "dependency".
     */
    private static String sanitize(String fileName) {
        var sanitized = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        return sanitized.isBlank() || ".".equals(sanitized) || "..".equals(sanitized) ? "dependency" : sanitized;
    }

    /**
     * Reads the file in 8 KB chunks and returns 64 lowercase hex characters.
     */
    private static String sha256(Path file) throws IOException {
        try (var input = Files.newInputStream(file)) {
            var digest = MessageDigest.getInstance("SHA-256");
            var buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this is not an input error.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public record Plan(List<LicenseEntry> entries) {
        public Plan {
            entries = List.copyOf(entries);
        }
    }

    /**
     * Links a path inside the dependency jar (inputName) to its path in the final archive
     * (outputName).
     */
    public record LicenseEntry(Path dependencyArchive, String inputName, String outputName) {
    }

    private record DependencyArchive(Path path, String directoryName) {
    }
}
