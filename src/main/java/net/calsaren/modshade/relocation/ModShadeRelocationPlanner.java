package net.calsaren.modshade.relocation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.lang.model.SourceVersion;

import net.calsaren.modshade.RelocationRule;

import org.gradle.api.GradleException;
import org.gradle.api.InvalidUserDataException;

/** Parses the configured relocation rules and plans one rule for every dependency package they leave out. */
public final class ModShadeRelocationPlanner {

    private static final String RULE_FORM = "from.package -> to.package";

    private ModShadeRelocationPlanner() {
    }

    public static RelocationRule parseRule(String rule) {
        // A limit of -1 keeps empty trailing sides. "org.lib -> " gives a blank second side, which
        // isName rejects, and "a -> b -> c" gives three sides.
        var sides = rule.split("->", -1);
        // isName rejects empty segments such as "org..lib" and keywords such as "class".
        if (sides.length != 2 || !SourceVersion.isName(sides[0].trim()) || !SourceVersion.isName(sides[1].trim())) {
            throw new InvalidUserDataException("Invalid ModShade relocation rule '" + rule + "', expected the form '" + RULE_FORM + "'");
        }
        return new RelocationRule(sides[0].trim(), sides[1].trim());
    }

    /**
     * Returns the given rules followed by the planned ones. Packages are visited in sorted order,
     * so a parent package is planned before its subpackages, which its rule then covers.
     */
    public static List<RelocationRule> planRelocations(String relocationBase, List<RelocationRule> rules, Set<File> dependencyFiles) {
        if (!SourceVersion.isName(relocationBase)) {
            throw new InvalidUserDataException("ModShade relocationBase is not a valid package name: '" + relocationBase + "'");
        }
        var covered = new ArrayList<String>(rules.stream().map(RelocationRule::fromPackage).toList());
        var planned = new ArrayList<>(rules);
        for (var packageName : dependencyPackages(dependencyFiles)) {
            // The "." suffix keeps "com.lib" from covering "com.library".
            if (covered.stream().noneMatch(parent -> packageName.equals(parent) || packageName.startsWith(parent + "."))) {
                covered.add(packageName);
                // For example, base "mod.shadow" and package "com.lib" give "mod.shadow.com.lib".
                planned.add(new RelocationRule(packageName, relocationBase + "." + packageName));
            }
        }
        return planned;
    }

    /** A sorted set, so the plan does not depend on the order of the dependency files. */
    private static Set<String> dependencyPackages(Set<File> dependencyFiles) {
        var packages = new TreeSet<String>();
        // Directories and missing files are skipped and contribute no packages.
        for (var dependency : dependencyFiles.stream().filter(File::isFile).toList()) {
            try (var jarFile = new JarFile(dependency)) {
                jarFile.stream()
                        .map(ZipEntry::getName)
                        .filter(name -> name.endsWith(".class") && !name.startsWith("META-INF/") && name.contains("/"))
                        .forEach(name -> packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.')));
            } catch (IOException exception) {
                // An unreadable dependency fails the build rather than being skipped.
                throw new GradleException("Failed to read ModShade dependency " + dependency, exception);
            }
        }
        return packages;
    }
}
