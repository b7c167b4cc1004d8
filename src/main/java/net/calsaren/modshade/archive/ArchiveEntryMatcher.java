package net.calsaren.modshade.archive;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.calsaren.modshade.RelocationRule;

/**
 * Matches jar entry names against glob patterns and maps them through relocations the way Shadow
 * moves them. In a pattern "**" as a whole segment spans any number of segments, none included;
 * "*" spans any characters and "?" one character within a segment.
 */
public final class ArchiveEntryMatcher {

    /** Every entry of every jar is matched, so each pattern is compiled once. */
    private static final Map<String, Pattern> COMPILED_PATTERNS = new ConcurrentHashMap<>();

    private ArchiveEntryMatcher() {
    }

    public static boolean matchesEntry(List<String> patterns, String entryName) {
        // matches() needs the whole name to fit, so "LICENSE*" does not match "META-INF/LICENSE".
        return patterns.stream().anyMatch(pattern -> COMPILED_PATTERNS.computeIfAbsent(pattern, ArchiveEntryMatcher::toRegex).matcher(entryName).matches());
    }

    /**
     * Also matches a relocated entry by the name it had before relocation, so a pattern written
     * for the dependency's own layout still strips its relocated copy.
     */
    public static boolean matchesEntry(List<String> patterns, String entryName, ArchiveRelocators relocators) {
        if (matchesEntry(patterns, entryName)) {
            return true;
        }
        // Only the first relocator whose target prefix fits is tried. Its answer is returned even
        // when false.
        for (var relocator : relocators.relocators()) {
            if (entryName.startsWith(relocator.toPrefix())) {
                return matchesEntry(patterns, relocator.fromPrefix() + entryName.substring(relocator.toPrefix().length()));
            }
        }
        return false;
    }

    /** The rules keep the given order, so the caller decides which of two overlapping rules wins. */
    public static ArchiveRelocators relocators(List<RelocationRule> rules) {
        return new ArchiveRelocators(rules.stream()
                .map(rule -> new PathRelocator(toPathPrefix(rule.fromPackage()), toPathPrefix(rule.toPackage())))
                .toList());
    }

    public static String relocateEntryName(String entryName, ArchiveRelocators relocators) {
        for (var relocator : relocators.relocators()) {
            // The first matching rule wins. With "com.lib.internal" listed before "com.lib",
            // "com/lib/internal/B.class" goes under the first rule's target.
            if (entryName.startsWith(relocator.fromPrefix())) {
                return relocator.toPrefix() + entryName.substring(relocator.fromPrefix().length());
            }
        }
        return entryName;
    }

    private static String toPathPrefix(String packageName) {
        // For example, "com.lib" becomes "com/lib/". The trailing slash keeps "com/library/" from
        // matching.
        return packageName.replace('.', '/') + "/";
    }

    private static Pattern toRegex(String pattern) {
        var regex = new StringBuilder();
        for (var i = 0; i < pattern.length(); i++) {
            var character = pattern.charAt(i);
            // "**" only counts as a segment wildcard between slashes or string ends. In "a**b"
            // each star stays within one segment.
            var wholeSegmentWildcard = pattern.startsWith("**", i)
                    && (i == 0 || pattern.charAt(i - 1) == '/')
                    && (i + 2 == pattern.length() || pattern.charAt(i + 2) == '/');
            if (wholeSegmentWildcard && i + 2 == pattern.length()) {
                regex.append(".*");
                i++;
            } else if (wholeSegmentWildcard) {
                // The slash after "**" is consumed with it, so "a/**/b" also matches "a/b".
                regex.append("(?:[^/]*/)*");
                i += 2;
            } else if (character == '*') {
                regex.append("[^/]*");
            } else if (character == '?') {
                regex.append("[^/]");
            } else {
                // Every other character is quoted, so "." matches only a dot: "a.c" does not match
                // "abc".
                regex.append(Pattern.quote(String.valueOf(character)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    public record ArchiveRelocators(List<PathRelocator> relocators) {
    }

    /** Slash-separated prefixes ending in '/', so only whole package segments are moved. */
    private record PathRelocator(String fromPrefix, String toPrefix) {
    }
}
