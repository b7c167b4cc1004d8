/*
 * Tests the plugin end to end without a Gradle daemon. Each test writes a build script, builds a
 * ProjectBuilder project from it, runs the modShadeJar task's actions by hand and reads the
 * resulting jar back as a map from entry name to text. Before each test, three small classes are
 * compiled with the system Java compiler. Two go into libs/lib.jar with license, notice and
 * nested-jar entries, and the third goes into mod.jar, so the mod and the dependency refer to each
 * other by real class-file names. All tests share one temporary folder, so rewriting mod.jar in a
 * test changes what that test's later runs read.
 */
package net.calsaren.modshade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;

import net.calsaren.modshade.task.ModShadeJar;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plugin, through a project that applies it by id and runs modShadeJar's actions. */
class ModShadePluginTest {

    /**
     * Most tests use this script as the base: they append further modShade or modShadeJar blocks,
     * or delete a setting with String.replace, so the exact text of the relocationBase and
     * sourceArchive lines must match those replacements.
     */
    private static final String BUILD = """
            apply plugin: 'net.calsaren.modshade'
            modShade {
                relocationBase = 'com.example.mod.shadow'
                sourceArchive = file('mod.jar')
            }
            dependencies { modShade files('libs/lib.jar') }
            """;

    @TempDir
    Path directory;

    /**
     * Compiled bytes keyed by slash path without the .class suffix; filled before each test and
     * read again by writeModJar.
     */
    private Map<String, byte[]> classes;

    @BeforeEach
    void writeJars() throws IOException {
        // Mod calls Greeter, which calls Helper, so relocation must rewrite references from the
        // source jar into the dependency and also within the dependency across two packages.
        classes = compile(Map.of(
                "org/lib/Greeter", "package org.lib; public class Greeter { public static String greet() { return org.lib.internal.Helper.name(); } }",
                "org/lib/internal/Helper", "package org.lib.internal; public class Helper { public static String name() { return \"hi\"; } }",
                "com/example/mod/Mod", "package com.example.mod; public class Mod { String run() { return org.lib.Greeter.greet(); } }"));
        // The dependency carries a root LICENSE, a META-INF/NOTICE and a nested jar, the same
        // kinds of entries the source jar has, so tests can tell whose copy survives.
        TestJars.write(directory.resolve("libs/lib.jar"), Map.of(
                "org/lib/Greeter.class", classes.get("org/lib/Greeter"),
                "org/lib/internal/Helper.class", classes.get("org/lib/internal/Helper"),
                "LICENSE", bytes("lib license"),
                "META-INF/NOTICE", bytes("lib notice"),
                "META-INF/jarjar/dep.jar", bytes("lib nested")));
        // Every test starts with a mod jar holding only the standard entries.
        writeModJar(Map.of());
    }

    @Test
    void relocatesDependencyPackagesAndRewritesTheModsReferences() throws IOException {
        // The explicit rule sends org.lib.internal outside the relocation base, while org.lib is
        // left to the planner and lands under com.example.mod.shadow.org.lib.
        var entries = build(BUILD + "modShade { relocations.add('org.lib.internal -> com.example.mod.internal') }");

        // The mod's own class must name the relocated Greeter, so the source jar's classes are
        // rewritten too, not only the dependency's.
        assertTrue(entries.get("com/example/mod/Mod.class").contains("com/example/mod/shadow/org/lib/Greeter"));
        // Helper is reached through the explicit target rather than through the planned org.lib
        // rule, because given rules come first in the list that is passed to Shadow.
        assertTrue(entries.get("com/example/mod/shadow/org/lib/Greeter.class").contains("com/example/mod/internal/Helper"));
        assertTrue(entries.containsKey("com/example/mod/internal/Helper.class"));
        // No entry may remain under org/, meaning every dependency package was covered by some
        // rule; on failure the key set is printed.
        assertFalse(entries.keySet().stream().anyMatch(name -> name.startsWith("org/")), entries.keySet().toString());
    }

    @Test
    void stripsExcludedDependencyEntriesByEitherNameButNeverSourceEntries() throws IOException {
        // The first pattern is written against the dependency's original layout, the second
        // matches relocated names too, and the third names a source-jar class.
        var entries = build(BUILD + "modShadeJar { dependencyExcludes.addAll('org/lib/internal/**', '**/Greeter.class', 'com/example/mod/Mod.class') }");

        // Helper's relocated name maps back through the planned org/lib/ prefix to
        // org/lib/internal/Helper.class, which the first pattern matches.
        assertFalse(entries.containsKey("com/example/mod/shadow/org/lib/internal/Helper.class"));
        assertFalse(entries.containsKey("com/example/mod/shadow/org/lib/Greeter.class"));
        // Mod.class matches a pattern but stays, because excludes only strip entries that came
        // from dependencies.
        assertTrue(entries.containsKey("com/example/mod/Mod.class"));
    }

    @Test
    void copiesDependencyLicensesUnderTheirJarOnlyWhenEnabled() throws IOException {
        // Relies on the plugin's convention that turns license copying on.
        var entries = build(BUILD);

        // Each license entry is copied under META-INF/licenses/, then the dependency's jar file
        // name, then its path inside that jar.
        assertEquals("lib license", entries.get("META-INF/licenses/lib.jar/LICENSE"));
        assertEquals("lib notice", entries.get("META-INF/licenses/lib.jar/META-INF/NOTICE"));
        // The dependency's NOTICE does not stay at its original path; only its copy under the
        // licenses folder is kept.
        assertFalse(entries.containsKey("META-INF/NOTICE"));

        // Setting the flag to false leaves no entry under META-INF/licenses/ at all.
        var disabled = build(BUILD + "modShadeJar { copyDependencyLicenses = false }");
        assertFalse(disabled.keySet().stream().anyMatch(name -> name.startsWith("META-INF/licenses/")), disabled.keySet().toString());
    }

    @Test
    void keepsTheSourceLicenseAndNestedJarsAndDropsTheDependencies() throws IOException {
        var entries = build(BUILD);

        // The root LICENSE comes from the source jar, not from lib.jar.
        assertEquals("mod license", entries.get("LICENSE"));
        assertEquals("mod nested", entries.get("META-INF/jarjar/inner.jar"));
        // The dependency's nested jar is dropped, although the test without a source archive shows
        // that Shadow's own output keeps it.
        assertFalse(entries.containsKey("META-INF/jarjar/dep.jar"));
    }

    @Test
    void rewritesDeterministicallyAndKeepsShadowsJarWhenFinalizingFails() throws IOException {
        var project = project(BUILD);
        // Two runs of the same project must write byte-identical jars, so nothing in the output
        // may vary from run to run.
        run(project);
        var archive = archive(project);
        // The path combines the libs folder, the project name mod and the all classifier, all
        // taken from conventions; no version is set.
        assertEquals(directory.resolve("build/libs/mod-all.jar"), archive);
        var first = Files.readAllBytes(archive);
        run(project);
        assertArrayEquals(first, Files.readAllBytes(archive));

        // Puts an entry in the source jar at the path where lib.jar's license copy would go, so
        // the finalizing step meets a clash.
        writeModJar(Map.of("META-INF/licenses/lib.jar/LICENSE", bytes("clash")));
        var task = project.getTasks().getByName("modShadeJar");
        var actions = task.getActions();
        // Runs every action except the last one, which the plugin adds with doLast as the
        // finalizing step, then snapshots the jar Shadow wrote.
        actions.subList(0, actions.size() - 1).forEach(action -> action.execute(task));
        var shadowed = Files.readAllBytes(archive);
        var failure = assertThrows(RuntimeException.class, () -> actions.get(actions.size() - 1).execute(task));

        // The message must name both jars involved in the clash.
        assertTrue(failure.getMessage().contains("source archive mod.jar conflicts with dependency lib.jar"), failure.getMessage());
        // The test expects the failed finalizing step to leave Shadow's jar unchanged, byte for
        // byte.
        assertArrayEquals(shadowed, Files.readAllBytes(archive));
    }

    @Test
    void leavesShadowsJarUntouchedWithoutASourceArchive() throws IOException {
        // Without the java plugin nothing supplies a convention, so sourceArchive stays unset, the
        // task copies no source files and the jar is not finalized.
        var entries = build(BUILD.replace("sourceArchive = file('mod.jar')", ""));

        // The dependency's nested jar and the relocated classes remain exactly as Shadow wrote
        // them.
        assertTrue(entries.containsKey("META-INF/jarjar/dep.jar"));
        assertTrue(entries.containsKey("com/example/mod/shadow/org/lib/Greeter.class"));
    }

    @Test
    void stopsOnAMistakeInTheSettings() throws IOException {
        // '=>' is not the rule separator, so parsing fails and the message quotes the whole rule.
        var malformed = assertThrows(RuntimeException.class, () -> build(BUILD + "modShade { relocations.add('org.lib => x') }"));
        assertTrue(malformed.getMessage().contains("'org.lib => x'"), malformed.getMessage());

        // With relocationBase unset the build must fail, and the message must name the setting.
        var unset = assertThrows(RuntimeException.class, () -> build(BUILD.replace("relocationBase = 'com.example.mod.shadow'", "")));
        assertTrue(unset.getMessage().contains("relocationBase"), unset.getMessage());
    }

    @Test
    void takesTheJavaJarAsSourceArchiveByDefault() {
        // No build script is used here; the plugin's withType callback reacts to the java plugin
        // and points the source archive convention at the jar task's output.
        var project = ProjectBuilder.builder().withProjectDir(directory.toFile()).build();
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("net.calsaren.modshade");

        var sourceArchive = project.getExtensions().getByType(ModShadeExtension.class).getSourceArchive();
        var jar = (Jar) project.getTasks().getByName("jar");
        assertEquals(jar.getArchiveFile().get(), sourceArchive.get());
    }

    /**
     * Extra entries go in first and the standard ones after, so the jar lists them in that order,
     * and a standard name overrides an extra entry with the same name.
     */
    private void writeModJar(Map<String, byte[]> extraEntries) throws IOException {
        var entries = new LinkedHashMap<>(extraEntries);
        entries.put("com/example/mod/Mod.class", classes.get("com/example/mod/Mod"));
        entries.put("LICENSE", bytes("mod license"));
        entries.put("META-INF/jarjar/inner.jar", bytes("mod nested"));
        TestJars.write(directory.resolve("mod.jar"), entries);
    }

    /**
     * Writes each source under src/ and compiles them all in one run into classes/, so their cross
     * references resolve; returns bytes in the key order of sources.
     */
    private Map<String, byte[]> compile(Map<String, String> sources) throws IOException {
        var sourceFiles = new ArrayList<String>(List.of("-d", directory.resolve("classes").toString()));
        for (var source : sources.entrySet()) {
            var file = directory.resolve("src/" + source.getKey() + ".java");
            Files.createDirectories(file.getParent());
            sourceFiles.add(Files.writeString(file, source.getValue()).toString());
        }
        // A nonzero compiler exit code fails the test before any jar is built.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, sourceFiles.toArray(String[]::new)));
        var compiled = new LinkedHashMap<String, byte[]>();
        for (var name : sources.keySet()) {
            compiled.put(name, Files.readAllBytes(directory.resolve("classes/" + name + ".class")));
        }
        return compiled;
    }

    private Project project(String buildScript) throws IOException {
        Files.writeString(directory.resolve("build.gradle"), buildScript);
        // The project name mod becomes the archive base name through BasePlugin's convention,
        // which the expected path mod-all.jar depends on.
        var project = ProjectBuilder.builder().withProjectDir(directory.toFile()).withName("mod").build();
        project.apply(Map.of("from", "build.gradle"));
        return project;
    }

    /** As Gradle would, creates the output's parent folder, then runs the task's actions in order. */
    private static void run(Project project) {
        Task task = project.getTasks().getByName("modShadeJar");
        task.getOutputs().getFiles().forEach(output -> output.getParentFile().mkdirs());
        task.getActions().forEach(action -> action.execute(task));
    }

    private static Path archive(Project project) {
        // The archive path is read from the task, so it follows the destination folder and
        // classifier conventions.
        return ((ModShadeJar) project.getTasks().getByName("modShadeJar")).getArchiveFile().get().getAsFile().toPath();
    }

    /** Runs modShadeJar and reads its jar, each entry's bytes as ISO-8859-1 text. */
    private Map<String, String> build(String buildScript) throws IOException {
        var project = project(buildScript);
        run(project);
        var entries = new LinkedHashMap<String, String>();
        try (var jar = new JarFile(archive(project).toFile())) {
            for (var entry : Collections.list(jar.entries())) {
                // ISO-8859-1 maps each byte to exactly one character, so class bytes can be
                // searched for ASCII names without decoding errors.
                entries.put(entry.getName(), new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return entries;
    }

    private static byte[] bytes(String text) {
        // Uses the same charset as build's decoding, so text written here reads back unchanged.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
