/*
 * Helpers for switching between product configurations stored as numerically named directories
 * under /system/multiconfig/ap/. listConfig scans those directories, and configExists checks an id
 * string against that scan. getConfig and setConfig run the getconfig and setconfig system
 * binaries and read an integer from their standard output. setConfig first deletes
 * /cache/update_config.zip, then runs setconfig with -norecovery, and reboots into recovery
 * through PowerManager only when the tool prints 0. disableActivity is independent of the rest and
 * turns off one component without killing the app.
 */
package com.motorola.multiconfigutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiConfigUtils {
    /**
     * Persists the component's state as disabled; DONT_KILL_APP keeps the calling process running
     * while the setting changes.
     */
    public static void disableActivity(Context ctx, Class<?> cls) {
        ctx.getPackageManager().setComponentEnabledSetting(
                new ComponentName(ctx, cls),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The check is an exact string match against directory names, so "5" and "05" count as
     * different ids.
     */
    public static boolean configExists(String configId) {
        final List<String> configs = listConfig();
        if (configs != null) {
            return configs.contains(configId);
        } else {
            return false;
        }
    }

    /**
     * @return names of the numeric config directories under /system/multiconfig/ap/
     */
    public static List<String> listConfig() {
        List<String> dirNames = Collections.emptyList();
        final File folder = new File("/system/multiconfig/ap/");
        // Logs every name it sees and accepts only directories whose name parses as an int; a name
        // like "abc" throws NumberFormatException, which is caught and printed, and the entry is
        // rejected.
        final FileFilter only_configs_filter = new FileFilter() {
            public boolean accept(File pathname){
                String name = pathname.getName();
                try {
                    Log.i("Multiconfig", "file name" + name);
                    Integer.parseInt(name);
                    if( pathname.isDirectory() )
                        return true;
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        // A missing or non-directory base path yields the immutable empty list rather than null.
        if (folder.isDirectory() == false) {
            return dirNames;
        }
        // listFiles returns null on an I/O error, which is treated the same as finding no config
        // directories.
        final File[] subfolders = folder.listFiles(only_configs_filter);
        if (subfolders == null || subfolders.length == 0) {
            return dirNames;
        }
        // Each accepted entry is checked with isDirectory once more before it is added, and the
        // list keeps the unspecified order of listFiles.
        dirNames = new ArrayList<String>(subfolders.length);
        for (final File f : subfolders) {
            Log.i("Multiconfig", "file name" + f.getName());
            if (f.isDirectory())
                dirNames.add(f.getName());
        }
        return dirNames;
    }

    /**
     * get ID of current active product configuration
     * @return config id, < 0 if error
     */
    public static int getConfig() {
        Process proc = null;
        // Stays -2 when the binary is absent, prints nothing, or fails before its first successful
        // parse.
        int getconfig_res = -2;

        if (new File("/system/bin/getconfig").exists() == true) {
            try {
                proc = Runtime.getRuntime().exec("getconfig");

                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 512);
                String line;

                // Each output line is parsed and overwrites the previous value, so the last
                // numeric line wins. A non-numeric line throws, ends the loop through the catch,
                // and keeps whatever was parsed before it.
                while ((line = reader.readLine()) != null) {
                    Log.w("Multiconfig", "Return value from getconfig: " + line);
                    getconfig_res = Integer.parseInt(line);
                }

                if (reader != null)
                    reader.close();

            } catch (Exception e) {
                Log.i("Multiconfig", "Exception:" + e.getMessage());

            } finally {
                // destroy runs on both success and failure so the child process does not outlive
                // the call.
                if (proc != null)
                    proc.destroy();
            }
        }

        Log.w("Multiconfig", "Return value from getconfig :" + getconfig_res);
        return getconfig_res;
    }

    /**
     * setconfig to set Product configuration
     * @param configId config id to switch to
     * @param ctx context is used to reboot to recovery
     */
    public static void setConfig(final Context ctx, final int configId) {
        Process proc = null;
        // Stays -1 when setconfig is missing or prints nothing parseable; only an exact 0 leads to
        // the reboot below.
        int setconfig_res = -1;

        if (new File("/system/bin/setconfig").exists() == true) {
            try {
                /* Delete any old update_config.zip */
                removeUpdateConfigFileIfExists();

                // For configId 3 this gives "setconfig -norecovery 3", which exec splits on
                // whitespace into three arguments.
                String cmd = "setconfig -norecovery " + configId;
                Log.w("Multiconfig", "COMMAND IS :" + cmd);

                proc = Runtime.getRuntime().exec(cmd);

                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 512);
                String line;

                while ((line = reader.readLine()) != null) {
                    Log.w("Multiconfig", "Return value from setconfig " + line);
                    setconfig_res = Integer.parseInt(line);
                }

                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                Log.i("Multiconfig", "Exception:" + e.getMessage());
            } finally {
                if (proc != null)
                    proc.destroy();
            }
        }

        if (setconfig_res == 0) {
            // If we are here, then it means we ran setconfig without using
            // recovery.
            // Its now time for us to reboot to recovery.
            PowerManager m = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // PowerManager.reboot needs the REBOOT permission and does not return once the reboot
            // goes ahead.
            m.reboot("recovery");
        }

        return;
    }

    public static void removeUpdateConfigFileIfExists() {
        // Called by setConfig before setconfig runs; the boolean result of delete is not checked.
        File updateZip = new File("/cache/update_config.zip");
        if (updateZip.exists()) {
            updateZip.delete();
        }
    }

}
