/*
 * Checks MultiConfigUtils against the config folders and the config file: listing keeps only
 * numeric folder names, setting an existing config stores it and reboots once, and setting a
 * missing one changes nothing and does not reboot.
 */
package com.motorola.multiconfigutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiConfigUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A non-numeric folder among the config folders, made by the first test to show that
     * listConfig skips it.
     */
    private final File notAConfig = new File("/system/multiconfig/ap/x1");

    @After
    public void restore() {
        // Deleting the stored config and the extra folder lets each test start with getConfig at
        // -1 and only the five numeric folders.
        new File("/data/multiconfig/config_id").delete();
        notAConfig.delete();
    }

    private int reboots() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
    }

    @Test
    public void listsNumericConfigFoldersAndSetsAndGetsConfig() {
        notAConfig.mkdir();
        List<String> configs = MultiConfigUtils.listConfig();
        assertEquals(new TreeSet<>(Arrays.asList("11", "12", "13", "14", "15")), new TreeSet<>(configs));
        assertTrue(MultiConfigUtils.configExists("13"));
        assertFalse(MultiConfigUtils.configExists("99"));
        assertEquals(-1, MultiConfigUtils.getConfig());
        MultiConfigUtils.setConfig(app, 13);
        assertEquals(13, MultiConfigUtils.getConfig());
        assertEquals(1, reboots());
    }

    @Test
    public void setconfigFailureDoesNotReboot() {
        // 99 is not among the listed configs, so nothing is stored.
        MultiConfigUtils.setConfig(app, 99);
        assertEquals(-1, MultiConfigUtils.getConfig());
        assertEquals(0, reboots());
    }
}
