/*
 * Holds the texture rules parsed from a bundled tab-separated resource, together with a
 * fingerprint of its raw bytes from PackConverter.sha256; PackInstaller compares that fingerprint,
 * so any edit to the file sends cached conversions through install again. parse rejects the whole
 * file on any malformed or duplicate line. matches takes the source paths a legacy pack contains
 * and its format, and picks one rule per target texture.
 */
package dev.tc4.resourceadapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/** Bundled texture mapping from legacy pack paths to current targets, by edition. */
record ResourceMapping(List<ResourceMapping.Rule> rules, String fingerprint) {
    /**
     * Output texture {@code target}, legacy {@code source}, the editions the rule applies
     * to ({@code *} = all), and the edition hint for format-1 packs ({@code -} = none).
     */
    record Rule(String target, String source, String editions, char hint) { }

    static ResourceMapping bundled() throws IOException {
        try (InputStream input = ResourceMapping.class.getResourceAsStream("/adapter/mappings.tsv")) {
            // Fails instead of returning an empty mapping when the resource is not on the
            // classpath.
            if (input == null) throw new IOException("Missing adapter resource mappings");
            return parse(input.readAllBytes());
        }
    }

    static ResourceMapping parse(byte[] bytes) throws IOException {
        ArrayList<Rule> rules = new ArrayList<>();
        HashSet<String> identities = new HashSet<>();
        // Splits on any line break; blank lines and lines starting with # are skipped.
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\\R")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Limit -1 keeps trailing empty fields, so a line ending in a tab has five fields and
            // is rejected.
            String[] fields = line.split("\t", -1);
            // The target must be lowercase under assets/ and end in .png; the source only needs
            // the assets/ prefix and .png suffix and is stored lowercased; a target may repeat
            // only with a different editions string.
            if (fields.length != 4 || !fields[0].matches("assets/[a-z0-9_.-]+/[a-z0-9_./-]+\\.png")
                    || !safe(fields[0]) || !fields[1].startsWith("assets/") || !fields[1].endsWith(".png")
                    || !safe(fields[1]) || !identities.add(fields[0] + "\t" + fields[2])
                    || !Set.of("*", "4", "5", "6", "45", "46", "56", "456").contains(fields[2])
                    || !Set.of("-", "4", "5").contains(fields[3])) {
                throw new IOException("Invalid or duplicate adapter mapping: " + line);
            }
            rules.add(new Rule(fields[0], fields[1].toLowerCase(Locale.ROOT), fields[2], fields[3].charAt(0)));
        }
        if (rules.isEmpty()) throw new IOException("Empty adapter mappings");
        return new ResourceMapping(List.copyOf(rules), PackConverter.sha256(bytes));
    }
    /**
     * Selects one rule per target for the given legacy pack format.  Format 1 is treated
     * as edition 5 only when its rules hint at 5 and never at 4, otherwise as 4; format 2
     * is edition 5 and format 3 edition 6.
     */
    List<Rule> matches(Set<String> sources, int format) {
        // Only rules whose source appears in the pack count, so the format-1 edition guess depends
        // on the pack's contents.
        List<Rule> candidates = rules.stream()
            .filter(rule -> sources.contains(rule.source())).toList();
        final char edition = switch (format) {
            // E.g. format-1 matching rules hinting 5 and - give edition 5; one extra rule hinting
            // 4 turns it into 4.
            case 1 -> candidates.stream().anyMatch(rule -> rule.hint() == '5')
                    && candidates.stream().noneMatch(rule -> rule.hint() == '4') ? '5' : '4';
            case 2 -> '5';
            case 3 -> '6';
            default -> throw new IllegalArgumentException("Unsupported legacy pack format " + format);
        };
        TreeMap<String, Rule> selected = new TreeMap<>();
        for (Rule candidate : candidates) {
            // For format 1 a rule's own hint, when present, decides whether it applies instead of
            // the pack-wide edition.
            char sourceEdition = format == 1 && candidate.hint() != '-' ? candidate.hint() : edition;
            if (candidate.editions().equals("*") || candidate.editions().indexOf(sourceEdition) >= 0) {
                // On a target collision the lower priority wins and ties keep the earlier rule;
                // the TreeMap returns the result sorted by target.
                selected.merge(candidate.target(), candidate,
                    (left, right) -> priority(left, edition) <= priority(right, edition) ? left : right);
            }
        }
        return List.copyOf(selected.values());
    }

    private static int priority(Rule rule, char edition) {
        // Rules listing the edition rank by how many editions they list, so "5" (1) beats "45" (2)
        // beats "456" (3); a rule not listing it ranks 4 and a wildcard ranks 5, last.
        if (rule.editions().equals("*")) return 5;
        return rule.editions().indexOf(edition) >= 0 ? rule.editions().length() : 4;
    }

    static boolean safe(String path) {
        // Rejects empty, absolute, backslash, colon or NUL paths and any empty, "." or ".."
        // segment, so "assets/a//b.png" and "assets/../x.png" both fail.
        return !path.isEmpty() && !path.startsWith("/") && !path.contains("\\") && !path.contains(":")
            && !path.contains("\0") && Arrays.stream(path.split("/", -1))
            .noneMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."));
    }
}
