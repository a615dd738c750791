package com.motorola.multiconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.motorola.multiconfig.efproxy.EfProxyReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The start: Robolectric hosts the app and this does the device's part. It inserts a SIM, installs the
 * EF proxy stand-in, boots, runs the service that the boot receiver started, loads the SIM and
 * launches the activity that the service started, then prints the dialog. Run it with
 * {@code mvn test -Dtest=DeviceStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator("310260");
        sim.setSimOperatorName("Alpha");
        sim.setSimSerialNumber("8901260000000000001");
        sim.setGroupIdLevel1("A1");
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        EfProxyReceiver.install(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(SimStateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(WarningAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(dialog).getTitle() + "\n\n" + shadowOf(dialog).getMessage() + "\n\n["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    }
}
