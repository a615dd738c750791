/*
 * Stand-in for the device's EF proxy app: it answers a request to read the SIM's GID1 (EF 6F3E under
 * 3F007F20) with the GID1 that the SIM reports, as a string.
 */
package com.motorola.multiconfig.efproxy;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.robolectric.Shadows;

public class EfProxyReceiver extends BroadcastReceiver {
    private static final String PACKAGE = "com.motorola.multiconfig.efproxy";
    private static final String PREFIX = PACKAGE + ".";

    /**
     * Installs the app under its package name, holding the permission to read the SIM's files, and
     * registers it for read requests, as a device has it.
     */
    public static void install(Context ctx) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.requestedPermissions = new String[] {Manifest.permission.MODIFY_PHONE_STATE};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(info);
        ctx.registerReceiver(new EfProxyReceiver(), new IntentFilter(PREFIX + "ACTION_REQUEST_EF_READ"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"3F007F20".equals(intent.getStringExtra(PREFIX + "EXTRA_EF_PATH"))
                || intent.getIntExtra(PREFIX + "EXTRA_EF_ID", 0) != 0x6F3E) {
            return;
        }
        Context self;
        try {
            self = context.createPackageContext(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        self.sendBroadcast(new Intent(PREFIX + "ACTION_READ_EF_COMPLETE")
                .putExtra(PREFIX + "EXTRA_EF_DATA_STRING", tm.getGroupIdLevel1()));
    }
}
