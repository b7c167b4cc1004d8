/*
 * Tests rule parsing and relocation planning. The jars hold only entry names, since the planner
 * reads nothing but the names.
 */
package net.calsaren.modshade.relocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.calsaren.modshade.RelocationRule;
import net.calsaren.modshade.TestJars;

import org.gradle.api.InvalidUserDataException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModShadeRelocationPlannerTest {

    @TempDir
    Path directory;

    @Test
    void parsesTrimmedRulesAndRejectsMalformedOnes() {
        // Whitespace around either side is trimmed, even when none separates the arrow from the
        // target.
        assertEquals(new RelocationRule("org.lib", "com.mod.lib"), ModShadeRelocationPlanner.parseRule(" org.lib ->com.mod.lib "));
        // Each one fails for its own reason: no arrow, an empty target, an empty segment, two
        // arrows, and a Java keyword used as a segment.
        for (var rule : List.of("org.lib", "org.lib -> ", "org..lib -> a", "a -> b -> c", "org.lib -> com.mod.class")) {
            var failure = assertThrows(InvalidUserDataException.class, () -> ModShadeRelocationPlanner.parseRule(rule));
            assertTrue(failure.getMessage().contains("'" + rule + "'"), failure.getMessage());
            assertTrue(failure.getMessage().contains("from.package -> to.package"), failure.getMessage());
        }
    }

    @Test
    void plansOneRulePerTopPackageNotCoveredByAGivenRule() throws Exception {
        // META-INF classes, default-package classes and non-class files are skipped; org.given.sub
        // is covered by the given rule, and com.lib.internal by the planned com.lib.
        var first = TestJars.write(directory.resolve("first.jar"),
                "com/lib/internal/B.class", "com/lib/A.class", "META-INF/versions/9/org/x/C.class", "Default.class",
                "org/given/sub/D.class", "com/lib/readme.txt");
        // com.library shares a text prefix with com.lib but is not its subpackage, so it gets a
        // rule of its own.
        var second = TestJars.write(directory.resolve("second.jar"), "com/library/E.class");
        var given = new RelocationRule("org.given", "mod.given");

        // The files come in a Set in no fixed order; because packages are sorted, the plan stays
        // the same.
        var planned = ModShadeRelocationPlanner.planRelocations("mod.shadow", List.of(given), Set.of(second.toFile(), first.toFile()));

        assertEquals(List.of(given,
                new RelocationRule("com.lib", "mod.shadow.com.lib"),
                new RelocationRule("com.library", "mod.shadow.com.library")), planned);
    }

    @Test
    void rejectsAnInvalidRelocationBase() {
        // The trailing dot makes "mod." an invalid package name.
        var failure = assertThrows(InvalidUserDataException.class,
                () -> ModShadeRelocationPlanner.planRelocations("mod.", List.of(), Set.of()));
        assertTrue(failure.getMessage().contains("relocationBase"), failure.getMessage());
    }
}
