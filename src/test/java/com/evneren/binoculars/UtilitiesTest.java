/*
 * Checks the DMS text for latitudes and longitudes, and extension parsing from file paths.
 */
package com.evneren.binoculars;

import static org.junit.Assert.assertEquals;

import com.evneren.binoculars.utils.Utilities;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void coordinatesAndExtensions() {
        // 12.5 is 12 degrees and 0.5 × 60 = 30 minutes, and a negative input flips N to S.
        assertEquals("12°30'0\" N", Utilities.convertLatitudeToDMS(12.5));
        assertEquals("33°45'0\" S", Utilities.convertLatitudeToDMS(-33.75));
        // Zero takes its own padded form with no hemisphere letter.
        assertEquals("00°00'00''", Utilities.convertLatitudeToDMS(0));
        assertEquals("0°15'0\" W", Utilities.convertLongitudeToDMS(-0.25));
        assertEquals("151°15'0\" E", Utilities.convertLongitudeToDMS(151.25));
        assertEquals("00°00'00''", Utilities.convertLongitudeToDMS(0));

        assertEquals("mp4", Utilities.getFileExtension("/Pictures/Binoculars/20260101.clip.mp4"));
        // A name with no dot yields an empty string.
        assertEquals("", Utilities.getFileExtension("/docs/README"));
    }
}
