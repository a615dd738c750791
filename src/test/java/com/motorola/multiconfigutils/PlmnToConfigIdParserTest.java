/*
 * Looks up config ids in /system/multiconfig/configIdMap.xml by mcc, mnc, spn and GID1, where "0"
 * means no match, including for a null mcc or mnc and for a missing or malformed map.
 */
package com.motorola.multiconfigutils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlmnToConfigIdParserTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String lookup(String mcc, String mnc, String spn, String gid1, boolean strictMcc) {
        return PlmnToConfigIdParser.getConfigIdFromXml(ctx, mcc, mnc, spn, gid1, strictMcc);
    }

    @Test
    public void eachLookupStageFindsItsEntry() {
        assertEquals("11", lookup("310", "260", "Alpha", "A1", false));
        assertEquals("12", lookup("310", "410", "Beta", "B2", false));
        assertEquals("13", lookup("310", "120", "Gamma", "C3", false));
        assertEquals("14", lookup("310", "026", "Delta", "D4", false));
        // The same mcc and mnc give 15 only with strictMcc true, and "0" without it.
        assertEquals("15", lookup("311", "480", null, null, true));
        assertEquals("0", lookup("311", "480", null, null, false));
    }

    @Test
    public void unknownIdsAndInvalidInputGiveZero() {
        // An mnc with no entry gives "0", as does a null mcc or mnc even when spn and GID1 match
        // entry 11.
        assertEquals("0", lookup("310", "200", null, null, true));
        assertEquals("0", lookup(null, "260", "Alpha", "A1", true));
        assertEquals("0", lookup("310", null, "Alpha", "A1", true));
    }

    @Test
    public void missingOrBrokenMapGivesZero() throws Exception {
        Path map = Path.of("/system/multiconfig/configIdMap.xml");
        Path saved = Path.of("/system/multiconfig/configIdMap.xml.saved");
        // The map is moved aside rather than deleted, so the finally block can put it back for the
        // other tests even when an assertion fails.
        Files.move(map, saved, StandardCopyOption.REPLACE_EXISTING);
        try {
            assertEquals("0", lookup("310", "260", "Alpha", "A1", true));
            // Truncated XML must give "0" as well; REPLACE_EXISTING on restore overwrites this
            // file.
            Files.writeString(map, "<configid_map><config mcc=\"310\" mnc=\"260\"");
            assertEquals("0", lookup("310", "260", "Alpha", "A1", true));
        } finally {
            Files.move(saved, map, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
