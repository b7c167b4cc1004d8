/*
 * Tests how license copies from dependency jars are planned, using small jars written to a
 * temporary folder.
 */
package net.calsaren.modshade.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import net.calsaren.modshade.TestJars;

import org.gradle.api.InvalidUserDataException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyLicensePlanTest {

    @TempDir
    Path directory;

    @Test
    void failsOnAnUnsafeLicenseEntryPath() throws Exception {
        // A license entry whose path climbs out of META-INF/licenses with .. segments must be
        // rejected, and its name must appear in the message.
        var jar = TestJars.write(directory.resolve("evil.jar"), "META-INF/licenses/../../escape");

        var failure = assertThrows(InvalidUserDataException.class, () -> DependencyLicensePlan.create(Set.of(jar.toFile())));
        assertTrue(failure.getMessage().contains("META-INF/licenses/../../escape"), failure.getMessage());
    }

    @Test
    void appendsTheSha256WhenSanitizedNamesCollide() throws Exception {
        // The names "a b.jar" and a_b.jar both become a_b.jar once cleaned, so each folder must
        // carry its jar's 64-hex-digit SHA-256 to stay distinct.
        var spaced = TestJars.write(directory.resolve("a b.jar"), "LICENSE");
        var underscored = TestJars.write(directory.resolve("a_b.jar"), "NOTICE.txt");

        var outputNames = DependencyLicensePlan.create(Set.of(spaced.toFile(), underscored.toFile())).entries().stream()
                .map(DependencyLicensePlan.LicenseEntry::outputName)
                .toList();

        assertEquals(2, outputNames.size());
        assertTrue(outputNames.stream().allMatch(name -> name.matches("META-INF/licenses/a_b\\.jar-[0-9a-f]{64}/(LICENSE|NOTICE\\.txt)")), outputNames.toString());
    }
}
