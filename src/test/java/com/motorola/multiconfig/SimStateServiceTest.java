/*
 * Drives SimStateService as a device would: a test sets the shadow SIM, sends BOOT_COMPLETED, runs
 * the service the boot receiver queued, then sends SIM_STATE_CHANGED broadcasts and takes whatever
 * activity was started. Started services and activities queue on the one application, and each
 * getNext call removes one, so every check sees only what was started since the last take.
 */
package com.motorola.multiconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.motorola.multiconfig.efproxy.EfProxyReceiver;
import com.motorola.multiconfigutils.MultiConfigUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimStateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager sim =
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    private ServiceController<SimStateService> service;

    @Before
    public void insertSim() {
        sim.setSimOperator("310260");
        sim.setSimSerialNumber("8901");
        sim.setGroupIdLevel1("A1");
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void clearConfig() {
        // Removes the config that setConfig writes, so the next test's boot does not find one.
        new File("/data/multiconfig/config_id").delete();
    }

    /** Boots: BOOT_COMPLETED to the app, then runs the service that the receiver started. */
    private SimStateService boot() {
        // Destroys the previous boot's service, so a second boot in one test leaves a single live
        // instance.
        if (service != null) {
            service.destroy();
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast, so the receiver's service start is queued before it is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(SimStateService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    private Intent simState(String state) {
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no activity started since the last take, which the assertNull checks
        // rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean enabled(Class<?> cls) {
        // Only an explicit DISABLED counts as off; a component in its default state reads as
        // enabled.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, cls))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @Test
    public void bootClearsDialogFlagAndStartsService() {
        // The flag is set first, so the check below shows that the boot broadcast cleared it.
        SimStateService.setDialogShown(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SimStateService.isDialogShown(app));
        assertEquals(SimStateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutConfigServiceWaitsForLoadedSim() {
        SimStateService s = boot();
        assertNull(simState("ABSENT"));
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertTrue(enabled(SimStateService.class));
    }

    @Test
    public void withConfigServiceCleansUpDisablesAndStops() throws Exception {
        // With config 12 stored, boot deletes the update zip, stops the service and disables it,
        // the boot receiver and the warning activity; a LOADED SIM then starts nothing.
        MultiConfigUtils.setConfig(app, 12);
        File zip = new File("/cache/update_config.zip");
        zip.createNewFile();
        SimStateService s = boot();
        assertFalse(zip.exists());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(enabled(SimStateService.class));
        assertFalse(enabled(BootCompleteReceiver.class));
        assertFalse(enabled(WarningAlertActivity.class));
        assertNull(simState("LOADED"));
    }

    @Test
    public void loadedSimStartsWarningWithoutGid1WhenNoEfProxy() {
        boot();
        Intent started = simState("LOADED");
        assertEquals(WarningAlertActivity.class.getName(), started.getComponent().getClassName());
        // Without EfProxyReceiver installed no GID1 comes back, so the warning lacks the extra.
        assertFalse(started.hasExtra(WarningAlertActivity.EXTRA_GID1));
        assertEquals("8901", SimStateService.getSimIccid(app));
    }

    @Test
    public void efProxyGid1IsPassedToWarning() {
        EfProxyReceiver.install(app);
        boot();
        // The installed proxy answers with the shadow SIM's GID1, which reaches the warning as
        // EXTRA_GID1.
        assertEquals("A1", simState("LOADED").getStringExtra(WarningAlertActivity.EXTRA_GID1));
        // A reply from an app without the EF proxy's permission is not taken.
        app.sendBroadcast(new Intent("com.motorola.multiconfig.efproxy.ACTION_READ_EF_COMPLETE")
                .putExtra("com.motorola.multiconfig.efproxy.EXTRA_EF_DATA_STRING", "Z9"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gid1ReplyBeforeSimReadyWaitsForSimAgain() {
        EfProxyReceiver.install(app);
        // The proxy's reply comes while the SIM is not ready, so the first LOADED starts nothing;
        // the next LOADED, once the SIM is ready, still gets "A1".
        sim.setSimState(TelephonyManager.SIM_STATE_NOT_READY);
        boot();
        assertNull(simState("LOADED"));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("A1", simState("LOADED").getStringExtra(WarningAlertActivity.EXTRA_GID1));
    }

    @Test
    public void warningOncePerBootAgainForNewSimNeverAfterThree() {
        // Trace: the first LOADED warns; once marked shown, the same serial gets none; new serial
        // 8902 warns; a new boot warns again; after the third setDialogShown call, new serial 8903
        // gets none and the next boot's service stops itself.
        boot();
        assertNotNull(simState("LOADED"));
        SimStateService.setDialogShown(app);
        assertNull(simState("LOADED"));
        sim.setSimSerialNumber("8902");
        assertNotNull(simState("LOADED"));
        SimStateService.setDialogShown(app);
        boot();
        assertNotNull(simState("LOADED"));
        SimStateService.setDialogShown(app);
        sim.setSimSerialNumber("8903");
        assertNull(simState("LOADED"));
        assertTrue(shadowOf(boot()).isStoppedBySelf());
    }
}
