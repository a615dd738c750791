/*
 * Launches the warning activity directly with a GID1 extra and a SIM of operator 310260 named
 * Alpha, then checks the dialog and the outcome of each button. Showing the dialog marks it shown
 * and counts it; proceed stores the matching config and reboots to recovery, while cancel only
 * closes. The @After hook deletes the stored config, so getConfig starts at -1 in each test.
 */
package com.motorola.multiconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.motorola.multiconfigutils.MultiConfigUtils;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class WarningAlertActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearConfig() {
        new File("/data/multiconfig/config_id").delete();
    }

    private ActivityController<WarningAlertActivity> launch() {
        // Operator and name are set on every launch because each test gets a fresh application.
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator("310260");
        sim.setSimOperatorName("Alpha");
        Intent intent = new Intent(app, WarningAlertActivity.class).putExtra(WarningAlertActivity.EXTRA_GID1, "A1");
        // setup() takes the activity through create, start and resume, so the dialog is already
        // showing on return.
        return Robolectric.buildActivity(WarningAlertActivity.class, intent).setup();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so that work posted by the click handler runs before the test
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowPowerManager power() {
        // The shadow PowerManager records reboot calls instead of rebooting.
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
    }

    @Test
    public void showsWarningDialogAndCountsIt() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.warning_title), shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        for (int id : new int[] {R.string.warning_body_1, R.string.item1, R.string.item2, R.string.item3,
                R.string.warning_body_2}) {
            assertTrue(message.contains(app.getString(id)));
        }
        assertEquals(app.getString(R.string.proceed_btn), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(R.string.cancel_btn), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Not cancelable, so the back key cannot dismiss the dialog without a choice.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(SimStateService.isDialogShown(app));
        assertEquals(1, SimStateService.getDialogCounter(app));
    }

    @Test
    public void proceedSetsMatchingConfigAndRebootsToRecovery() {
        ActivityController<WarningAlertActivity> activity = launch();
        click(AlertDialog.BUTTON_POSITIVE);
        // 11 is also what the parser returns for mcc 310, mnc 260, Alpha and A1, the values
        // launch() sets.
        assertEquals(11, MultiConfigUtils.getConfig());
        assertEquals(Collections.singletonList("recovery"), power().getRebootReasons());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void cancelClosesWithoutSettingConfig() {
        ActivityController<WarningAlertActivity> activity = launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(activity.get().isFinishing());
        // -1 means no config is stored; together with a reboot count of 0, this shows that cancel
        // did nothing beyond finishing.
        assertEquals(-1, MultiConfigUtils.getConfig());
        assertEquals(0, power().getTimesRebooted());
    }
}
