/*
 * Checks that ResourceMapping.parse refuses malformed tab-separated rule text. It also checks that
 * matches picks the rules that apply to a pack's legacy paths and format, one rule per target.
 */
package dev.tc4.resourceadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

final class ResourceMappingTest {
    private static final String ITEMS = "assets/thaumcraft/textures/items/";
    /**
     * A rule is target, then source, then editions and one more field; RULE leaves off the last
     * two.
     */
    private static final String RULE = "assets/x/textures/item/a.png\tassets/x/textures/items/a.png\t";

    private static ResourceMapping parse(final String text) throws IOException {
        return ResourceMapping.parse(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The legacy file name and editions of each selected rule, in target order. */
    private static List<String> sources(final ResourceMapping mapping, final int format, final String... sources) {
        // Maps each selected rule to its source's file name and editions, so the dust rule of
        // edition 4 reads dust.png:4.
        return mapping.matches(Set.of(sources), format).stream()
                .map(rule -> rule.source().substring(rule.source().lastIndexOf('/') + 1) + ":" + rule.editions())
                .toList();
    }

    @Test
    void parseRefusesMalformedMappings() {
        // Each text breaks one rule: only three fields, a .. segment, an empty segment, the same
        // rule twice, editions 7, a last field of 6, and no rule at all.
        for (String text : List.of(
                "assets/x/a.png\tassets/x/a.png\t*",
                "assets/x/../a.png\tassets/x/a.png\t*\t-",
                "assets/x/a.png\tassets/x//a.png\t*\t-",
                RULE + "*\t-\n" + RULE + "*\t-",
                RULE + "7\t-",
                RULE + "*\t6",
                "# only a comment\n")) {
            // The text is passed as the failure message, so a case that parses names itself.
            assertThrows(IOException.class, () -> parse(text), text);
        }
    }

    @Test
    void matchesPicksTheEditionAndOneRulePerTarget() throws IOException {
        final ResourceMapping bundled = ResourceMapping.bundled();
        final String dust = ITEMS + "dust.png";
        final String salis = ITEMS + "salis_mundus.png";
        final String pearl = ITEMS + "primordial_pearl.png";
        // Format 1 is edition 4 unless a matching rule hints 5 and none hints 4.
        assertEquals(List.of("dust.png:4"), sources(bundled, 1, dust, salis));
        // Adding the pearl makes the pack edition 5, so the edition-4 dust rule drops and the 56
        // rules for pearl and salis apply, listed by target.
        assertEquals(List.of("primordial_pearl.png:56", "salis_mundus.png:56"), sources(bundled, 1, dust, salis, pearl));
        // A hint 4 keeps the pack at edition 4, and a rule hinting 5 still applies through its own hint.
        assertEquals(List.of("primordial_pearl.png:56", "dust.png:4", "wandrod_wood.png:4"),
                sources(bundled, 1, dust, salis, pearl, ITEMS + "wandrod_wood.png"));
        // At format 2 the 56 rule for salis applies and the edition-4 dust rule does not.
        assertEquals(List.of("salis_mundus.png:56"), sources(bundled, 2, dust, salis));
        // Format 4 is outside what matches accepts.
        assertThrows(IllegalArgumentException.class, () -> bundled.matches(Set.of(dust), 4));

        // One edition outranks several, and several outrank "*".
        final ResourceMapping ranked = parse(RULE + "*\t-\n" + RULE + "56\t-\n" + RULE + "5\t-\n");
        final String source = "assets/x/textures/items/a.png";
        // At format 1 with no hint the pack is edition 4, which only the * rule covers.
        assertEquals(List.of("a.png:*"), sources(ranked, 1, source));
        assertEquals(List.of("a.png:5"), sources(ranked, 2, source));
        // Format 3 passes over the single 5, so it counts as edition 6 and 56 is the best rule
        // left.
        assertEquals(List.of("a.png:56"), sources(ranked, 3, source));
    }
}
