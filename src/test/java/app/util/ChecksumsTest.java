/*
 * Checks the SHA-256 helpers and the regular expressions in Checksums that split road names and
 * coordinates into capture groups.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;

import org.junit.Test;

public class ChecksumsTest {

    @Test
    public void digestIsSha256Hex() {
        // compute gives the digest as 64 lowercase hex characters; hash gives the same value for
        // the same text.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Checksums.compute("abc"));
        assertEquals(Checksums.compute("abc"), Checksums.hash("abc"));
    }

    @Test
    public void roadNamePatternsSplitNumberAndKind() {
        Matcher m = Checksums.ranchPattern.matcher("FM 1960");
        assertTrue(m.matches());
        assertEquals("1960", m.group(1));
        // used through pattern() too, so case-insensitive on its own
        assertTrue("ranch road 620".matches(Checksums.ranchPattern.pattern()));
        // The road number may end in a letter, as in 12A.
        m = Checksums.countyRoadPattern.matcher("COUNTY ROAD 12A");
        assertTrue(m.matches());
        assertEquals("12A", m.group(1));
        // Groups are the whole number, its letter suffix and the kind after the hyphen.
        m = Checksums.nebraskaRoutePattern.matcher("12A-LINK");
        assertTrue(m.matches());
        assertEquals("12A", m.group(1));
        assertEquals("A", m.group(2));
        assertEquals("LINK", m.group(3));
        // Groups are the number, the kind and the direction.
        m = Checksums.hwyNumberPattern.matcher("TX-71-TOLL EB");
        assertTrue(m.matches());
        assertEquals("71", m.group(1));
        assertEquals("TOLL", m.group(2));
        assertEquals("EB", m.group(3));
        // A trailing X token stops the full highway pattern from matching.
        assertFalse(Checksums.hwyFullPattern.matcher("I-80 X").matches());
    }

    @Test
    public void coordinatePatternsTakeOnlyValidRanges() {
        // Spaces around the values and the comma are allowed; latitude past 90 or longitude past
        // 180 is rejected.
        Matcher m = Checksums.coordinatePattern.matcher(" 40.5 , -80.25 ");
        assertTrue(m.matches());
        assertEquals("40.5", m.group(1));
        assertEquals("-80.25", m.group(2));
        assertFalse(Checksums.coordinatePattern.matcher("91,0").matches());
        assertFalse(Checksums.coordinatePattern.matcher("0,181").matches());
        // find is used, so text may follow the pair.
        m = Checksums.geoPattern.matcher("geo:12.5,-3.25;u=30");
        assertTrue(m.find());
        assertEquals("-3.25", m.group(2));
        // Matches empty text and a bare coordinate pair, but not a name.
        assertTrue(Checksums.unnamedPlacePattern.matcher("").matches());
        assertTrue(Checksums.unnamedPlacePattern.matcher("40.1, -80.2").matches());
        assertFalse(Checksums.unnamedPlacePattern.matcher("Depot").matches());
    }
}
