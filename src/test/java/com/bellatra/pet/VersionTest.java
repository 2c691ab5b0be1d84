/*
 * Unit tests for Version's ordering and parsing: parts compare as numbers, missing trailing parts
 * count as zero, any version ranks above null, and malformed strings raise
 * IllegalArgumentException.
 */
package com.bellatra.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesPartByPartAsNumbersPaddingWithZeros() {
        // The parts compare as numbers, not as text, so 10 beats 9 even though "1.10" sorts before
        // "1.9" as a string.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("1.0.2").compareTo(new Version("1.0.3")) < 0);
        assertEquals(new Version("1.2"), new Version("1.2.0"));
        assertEquals(0, new Version("1.2.0").compareTo(new Version("1.2")));
        assertTrue(new Version("1").compareTo(null) > 0);
    }

    @Test
    public void refusesBadFormats() {
        for (String bad : new String[]{null, "", "1.", ".1", "1..2", "1.2a", "v1"}) {
            try {
                new Version(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
