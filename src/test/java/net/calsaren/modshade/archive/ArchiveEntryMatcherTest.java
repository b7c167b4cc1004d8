/*
 * Tests the glob matcher and the relocation mapping directly on entry-name strings, without a
 * Gradle project.
 */
package net.calsaren.modshade.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calsaren.modshade.RelocationRule;

import org.junit.jupiter.api.Test;

class ArchiveEntryMatcherTest {

    /**
     * Order matters here: the narrower com.lib.internal rule comes first, so it wins over com.lib
     * for entries under internal.
     */
    private final ArchiveEntryMatcher.ArchiveRelocators relocators = ArchiveEntryMatcher.relocators(List.of(
            new RelocationRule("com.lib.internal", "other.internal"),
            new RelocationRule("com.lib", "x.com.lib")));

    @Test
    void globsMatchWholeNamesBySegment() {
        assertTrue(ArchiveEntryMatcher.matchesEntry(List.of("LICENSE*"), "LICENSE"));
        assertTrue(ArchiveEntryMatcher.matchesEntry(List.of("LICENSE*"), "LICENSE.txt"));
        // A pattern must match the whole name, so a root-level glob does not find a nested entry.
        assertFalse(ArchiveEntryMatcher.matchesEntry(List.of("LICENSE*"), "META-INF/LICENSE"));
        assertFalse(ArchiveEntryMatcher.matchesEntry(List.of("META-INF/*.txt"), "META-INF/a/b.txt"));
        assertTrue(ArchiveEntryMatcher.matchesEntry(List.of("META-INF/licenses/**"), "META-INF/licenses/a/b"));
        assertTrue(ArchiveEntryMatcher.matchesEntry(List.of("a/**/b"), "a/b"));
        assertTrue(ArchiveEntryMatcher.matchesEntry(List.of("a/**/b"), "a/x/y/b"));
        assertTrue(ArchiveEntryMatcher.matchesEntry(List.of("a/?.c"), "a/b.c"));
        // ? never matches a slash.
        assertFalse(ArchiveEntryMatcher.matchesEntry(List.of("a?b"), "a/b"));
        // Dots are quoted, so a dot matches only a literal dot.
        assertFalse(ArchiveEntryMatcher.matchesEntry(List.of("a.c"), "abc"));
    }

    @Test
    void relocationMovesWholeSegmentsAndFirstRuleWins() {
        assertEquals("x/com/lib/A.class", ArchiveEntryMatcher.relocateEntryName("com/lib/A.class", relocators));
        assertEquals("other/internal/B.class", ArchiveEntryMatcher.relocateEntryName("com/lib/internal/B.class", relocators));
        // Prefixes end with a slash, so com/library is not taken for com/lib.
        assertEquals("com/library/C.class", ArchiveEntryMatcher.relocateEntryName("com/library/C.class", relocators));
    }

    @Test
    void patternsAlsoMatchTheNameBeforeRelocation() {
        var patterns = List.of("com/lib/**");
        assertTrue(ArchiveEntryMatcher.matchesEntry(patterns, "x/com/lib/A.class", relocators));
        // Through the first rule's target other/internal/, the name maps back to
        // com/lib/internal/B.class, which the pattern matches.
        assertTrue(ArchiveEntryMatcher.matchesEntry(patterns, "other/internal/B.class", relocators));
        assertFalse(ArchiveEntryMatcher.matchesEntry(patterns, "x/com/library/C.class", relocators));
        // Without relocators only the given name is tried, so the relocated name alone does not
        // match.
        assertFalse(ArchiveEntryMatcher.matchesEntry(patterns, "x/com/lib/A.class"));
    }
}
