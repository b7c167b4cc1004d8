/*
 * Runs as a task action on a ModShadeJar after its shaded jar is written, and rebuilds that jar
 * through a temporary file that then replaces it. First the shaded archive's entries are copied,
 * minus directories, nested jars, names the source archive will supply, and excluded names that
 * the source archive lacks. Then come the source archive's license entries and nested jars under
 * META-INF/jarjar or META-INF/jars, and finally the dependency license files planned by
 * DependencyLicensePlan. One map of written names is shared by all the copy steps. A repeated name
 * inside the shaded archive is skipped silently, but any later repeated name aborts with an
 * IOException naming both sources.
 */
package net.calsaren.modshade.shadow;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.calsaren.modshade.RelocationRule;
import net.calsaren.modshade.archive.ArchiveEntryMatcher;
import net.calsaren.modshade.archive.DependencyLicensePlan;
import net.calsaren.modshade.relocation.ModShadeRelocationPlanner;
import net.calsaren.modshade.task.ModShadeJar;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.RegularFile;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;

public final class FinalizeModShadeArchiveAction implements Action<Task>, Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The archive whose entries take precedence; when it is absent, execute does nothing.
     */
    private final Provider<RegularFile> sourceArchiveFile;
    /**
     * Used both for the license plan and for relocation planning.
     */
    private final FileCollection dependencyFiles;
    private final Property<String> relocationBase;
    private final Provider<List<String>> relocationRules;

    public FinalizeModShadeArchiveAction(Provider<RegularFile> sourceArchiveFile, FileCollection dependencyFiles,
                                         Property<String> relocationBase, Provider<List<String>> relocationRules) {
        this.sourceArchiveFile = sourceArchiveFile;
        this.dependencyFiles = dependencyFiles;
        this.relocationBase = relocationBase;
        this.relocationRules = relocationRules;
    }

    /**
     * The task must be a ModShadeJar, otherwise the cast throws ClassCastException. With no
     * source archive configured the shaded output is left untouched.
     */
    @Override
    public void execute(Task task) {
        var modShadeJar = (ModShadeJar) task;
        if (!sourceArchiveFile.isPresent()) {
            return;
        }

        // With license copying on, the license patterns are added to the excludes. Shaded copies
        // of dependency licenses are then dropped, unless the source archive holds the same name,
        // and are re-added under META-INF/licenses instead.
        var copyDependencyLicenses = modShadeJar.getCopyDependencyLicenses().get();
        // The plan is built before any archive is opened, so an unsafe or unreadable dependency
        // fails before a temp file exists.
        var licensePlan = createLicensePlan(copyDependencyLicenses);
        var excludePatterns = new ArrayList<>(modShadeJar.getDependencyExcludes().get());
        if (copyDependencyLicenses) {
            excludePatterns.addAll(DependencyLicensePlan.PATTERNS);
        }

        var archive = modShadeJar.getArchiveFile().get().getAsFile().toPath();
        var sourceArchive = sourceArchiveFile.get().getAsFile().toPath();
        var relocators = ArchiveEntryMatcher.relocators(finalRules());

        try {
            finalizeArchive(
                    archive,
                    sourceArchive,
                    excludePatterns,
                    copyDependencyLicenses ? DependencyLicensePlan.PATTERNS : List.of(),
                    licensePlan.entries(),
                    relocators);
        } catch (IOException exception) {
            // Also covers entry collisions, which are raised as IOException.
            throw new GradleException("Failed to finalize ModShade runtime archive " + archive + ": " + exception.getMessage(), exception);
        }
    }

    private DependencyLicensePlan.Plan createLicensePlan(boolean copyDependencyLicenses) {
        if (!copyDependencyLicenses) {
            return new DependencyLicensePlan.Plan(List.of());
        }

        try {
            return DependencyLicensePlan.create(dependencyFiles.getFiles());
        } catch (IOException exception) {
            throw new GradleException("Failed to inspect ModShade dependency licenses", exception);
        }
    }

    /** The rules the archive is relocated with, longest from-package first; Shadow is handed the same. */
    public List<RelocationRule> finalRules() {
        // Stream.sorted is stable, so rules with from-packages of equal length keep the planner's
        // order.
        return ModShadeRelocationPlanner.planRelocations(
                        relocationBase.get(),
                        relocationRules.get().stream()
                                .map(ModShadeRelocationPlanner::parseRule)
                                .toList(),
                        dependencyFiles.getFiles())
                .stream()
                .sorted(Comparator.comparingInt((RelocationRule rule) -> rule.fromPackage().length()).reversed())
                .toList();
    }

    private static void finalizeArchive(
            Path archive,
            Path sourceArchive,
            List<String> excludePatterns,
            List<String> licensePatterns,
            List<DependencyLicensePlan.LicenseEntry> dependencyLicenseEntries,
            ArchiveEntryMatcher.ArchiveRelocators relocators) throws IOException {
        // The temp file is created in the archive's own directory, so the final move stays on the
        // same file system.
        var tempArchive = Files.createTempFile(archive.getParent(), archive.getFileName().toString(), ".finalized");
        // Stays false on any failure, so the temp file is deleted and the original archive is left
        // as it was.
        var completed = false;
        try {
            // Closing the output stream, which ends this try block, finishes the jar before it is
            // moved.
            try (var input = new JarFile(archive.toFile());
                 var sourceInput = new JarFile(sourceArchive.toFile());
                 var output = new JarOutputStream(Files.newOutputStream(tempArchive))) {

                Set<String> sourceEntries = readSourceEntries(sourceInput, relocators);
                // Empty when license copying is off, because licensePatterns is then an empty
                // list.
                List<JarEntry> sourceLicenseEntries = matchingEntries(sourceInput, licensePatterns);
                List<JarEntry> sourceNestedJarEntries = sourceInput.stream()
                        .filter(entry -> !entry.isDirectory())
                        .filter(entry -> isNestedJarEntry(entry.getName()))
                        .sorted(Comparator.comparing(ZipEntry::getName))
                        .toList();

                // These names come from the source archive later, so the shaded copies are skipped
                // to avoid a collision.
                Set<String> replacedSourceEntryNames = new LinkedHashSet<>();
                sourceLicenseEntries.stream().map(ZipEntry::getName).forEach(replacedSourceEntryNames::add);
                sourceNestedJarEntries.stream().map(ZipEntry::getName).forEach(replacedSourceEntryNames::add);

                // Maps each written name to a description of where it came from; the collision
                // messages use these descriptions.
                Map<String, String> writtenEntries = new LinkedHashMap<>();
                copyExistingEntries(
                        input,
                        archive,
                        sourceEntries,
                        replacedSourceEntryNames,
                        excludePatterns,
                        relocators,
                        output,
                        writtenEntries);
                // The order matters: a source license and a planned dependency license with the
                // same output name are reported as a collision, with the source copy written
                // first.
                copyEntries(sourceInput, sourceArchive, sourceLicenseEntries, output, writtenEntries, "source archive");
                copyEntries(sourceInput, sourceArchive, sourceNestedJarEntries, output, writtenEntries, "source archive");
                copyDependencyLicenses(dependencyLicenseEntries, output, writtenEntries);
            }
            // Overwrites the shaded archive only after the new jar is complete.
            Files.move(tempArchive, archive, StandardCopyOption.REPLACE_EXISTING);
            completed = true;
        } finally {
            if (!completed) {
                Files.deleteIfExists(tempArchive);
            }
        }
    }

    /**
     * Adds each file's name both as it is and as relocateEntryName maps it, so a shaded entry
     * counts as source-owned whether or not relocation renamed it.
     */
    private static Set<String> readSourceEntries(JarFile sourceInput,
                                                 ArchiveEntryMatcher.ArchiveRelocators relocators) {
        Set<String> sourceEntries = new LinkedHashSet<>();
        var entries = sourceInput.entries();
        while (entries.hasMoreElements()) {
            var entry = entries.nextElement();
            if (!entry.isDirectory()) {
                sourceEntries.add(entry.getName());
                sourceEntries.add(ArchiveEntryMatcher.relocateEntryName(entry.getName(), relocators));
            }
        }
        return sourceEntries;
    }

    private static List<JarEntry> matchingEntries(JarFile jarFile, List<String> patterns) {
        if (patterns.isEmpty()) {
            return List.of();
        }
        return jarFile.stream()
                .filter(entry -> !entry.isDirectory())
                .filter(entry -> ArchiveEntryMatcher.matchesEntry(patterns, entry.getName()))
                .sorted(Comparator.comparing(ZipEntry::getName))
                .toList();
    }

    /**
     * Keeps the shaded archive's own entry order, while the later steps write sorted lists.
     */
    private static void copyExistingEntries(JarFile input,
                                            Path inputArchive,
                                            Set<String> sourceEntries,
                                            Set<String> replacedSourceEntryNames,
                                            List<String> excludePatterns,
                                            ArchiveEntryMatcher.ArchiveRelocators relocators,
                                            JarOutputStream output,
                                            Map<String, String> writtenEntries) throws IOException {
        var entries = input.entries();
        while (entries.hasMoreElements()) {
            var entry = entries.nextElement();
            var entryName = entry.getName();
            // Nested jars in the shaded archive are always dropped; only the source archive's
            // nested jars are written.
            if (entry.isDirectory()
                    || replacedSourceEntryNames.contains(entryName)
                    || isNestedJarEntry(entryName)
                    || shouldRemove(entryName, sourceEntries, excludePatterns, relocators)) {
                continue;
            }
            // If the shaded archive repeats a name, the first copy is kept.
            if (writtenEntries.containsKey(entryName)) {
                continue;
            }
            copyEntry(input, entry, entryName, output);
            writtenEntries.put(entryName, "shaded archive " + inputArchive.getFileName());
        }
    }

    private static boolean shouldRemove(String entryName, Set<String> sourceEntries, List<String> excludes,
                                        ArchiveEntryMatcher.ArchiveRelocators relocators) {
        // An entry is removed only when it matches an exclude and the source archive has no entry
        // by that name, whether original or relocated.
        return !sourceEntries.contains(entryName)
                && ArchiveEntryMatcher.matchesEntry(excludes, entryName, relocators);
    }

    private static void copyEntries(JarFile input,
                                    Path inputArchive,
                                    List<JarEntry> entries,
                                    JarOutputStream output,
                                    Map<String, String> writtenEntries,
                                    String description) throws IOException {
        for (var entry : entries) {
            // The description reads, for example, "source archive mod.jar".
            copyEntryCheckingCollision(input, entry, entry.getName(), output, writtenEntries, description + " " + inputArchive.getFileName());
        }
    }

    private static void copyDependencyLicenses(List<DependencyLicensePlan.LicenseEntry> licenseEntries,
                                               JarOutputStream output,
                                               Map<String, String> writtenEntries) throws IOException {
        // Holds one dependency jar open at a time. Plan entries for one archive are adjacent, so
        // each jar is opened once.
        Path openArchive = null;
        JarFile dependencyJar = null;
        try {
            for (var licenseEntry : licenseEntries) {
                if (!licenseEntry.dependencyArchive().equals(openArchive)) {
                    if (dependencyJar != null) {
                        dependencyJar.close();
                    }
                    openArchive = licenseEntry.dependencyArchive();
                    dependencyJar = new JarFile(openArchive.toFile());
                }
                var inputEntry = dependencyJar.getJarEntry(licenseEntry.inputName());
                // The entry was present when the plan was built; if it is missing now, the copy
                // fails instead of quietly leaving it out.
                if (inputEntry == null) {
                    throw new IOException("Dependency license entry disappeared from "
                            + licenseEntry.dependencyArchive() + ": " + licenseEntry.inputName());
                }
                copyEntryCheckingCollision(
                        dependencyJar,
                        inputEntry,
                        licenseEntry.outputName(),
                        output,
                        writtenEntries,
                        "dependency " + licenseEntry.dependencyArchive().getFileName());
            }
        } finally {
            // Closes the last open jar even when a copy fails.
            if (dependencyJar != null) {
                dependencyJar.close();
            }
        }
    }

    private static void copyEntryCheckingCollision(JarFile input,
                                                   JarEntry inputEntry,
                                                   String outputName,
                                                   JarOutputStream output,
                                                   Map<String, String> writtenEntries,
                                                   String candidateDescription) throws IOException {
        // The first writer of a name wins; any second writer throws, and the message holds both
        // descriptions.
        var existingDescription = writtenEntries.get(outputName);
        if (existingDescription != null) {
            throw new IOException("Archive entry collision at " + outputName
                    + ": " + existingDescription + " conflicts with " + candidateDescription);
        }
        copyEntry(input, inputEntry, outputName, output);
        // The name is recorded only after its content was copied in full.
        writtenEntries.put(outputName, candidateDescription);
    }

    private static void copyEntry(JarFile input, JarEntry inputEntry, String outputName, JarOutputStream output)
            throws IOException {
        // A fresh entry carries only the name; with a fixed time of 0, the same inputs give the
        // same entry timestamps.
        var outputEntry = new JarEntry(outputName);
        outputEntry.setTime(0L);
        output.putNextEntry(outputEntry);
        try (var inputStream = input.getInputStream(inputEntry)) {
            inputStream.transferTo(output);
        }
        output.closeEntry();
    }

    /**
     * Example: "META-INF/jarjar/lib.jar" and "META-INF/jars/sub/lib.jar" match, but
     * "META-INF/jarjar/lib.zip" does not.
     */
    private static boolean isNestedJarEntry(String entryName) {
        return entryName.endsWith(".jar")
                && (entryName.startsWith("META-INF/jarjar/") || entryName.startsWith("META-INF/jars/"));
    }
}
