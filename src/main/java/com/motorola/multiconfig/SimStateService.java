/*
 * Watches the SIM after boot and, once it reports LOADED, may ask the EFProxy package to read
 * GID1, then opens WarningAlertActivity so the user can pick a configuration. Control flows from
 * onStartCommand to registerForSimState, whose receiver calls handleSimReadSuccess, which posts to
 * mScheduler, whose handler calls readGID1 and then startWarningDialog either at once or from the
 * GID1 reply receiver. All state shared with the activity lives in the "settings" preferences: the
 * per-boot dialog_shown flag, a lifetime counter capped below 3, and the last seen ICCID.
 */
package com.motorola.multiconfig;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.multiconfigutils.MultiConfigUtils;

public class SimStateService extends Service {

    private final int SIM_READ_EXCEPTION = 1;
    private final int SIM_READY_RECEIVED = 2;
    /**
     * Holds at most one SIM-state receiver; registerForSimState unregisters the previous one
     * before replacing it, and unregisterReceivers nulls it so a second call does nothing.
     */
    private BroadcastReceiver mSimStateListener = null;
    /**
     * Built once on the first read and reused for later reads; it stays registered until
     * onDestroy.
     */
    private BroadcastReceiver mGID1Receiver = null;

    /**
     * Scheduler posting messages to main thread Looper
     */
    private final Handler mScheduler = new Handler() {
        // The handler was built with no Looper argument, so it uses the thread that created the
        // service, the main thread, and readGID1 and startWarningDialog run there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
              case SIM_READY_RECEIVED:
                // false means the feature flag is off or EFProxy is absent, so the dialog starts
                // now without GID1; true means the dialog waits for the EFProxy reply.
                if (!readGID1()) {
                  startWarningDialog(null);
                }
                break;
              default:
                  super.handleMessage(msg);
                  break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only when the read request was broadcast; the GID1 value arrives later through
     * mGID1Receiver, not through the return value.
     */
    private boolean readGID1() {
        boolean success = false;
        // check for the feature flag
        if (getResources().getBoolean(R.bool.enable_gid1)) {
            Log.v("Multiconfig", "GID1 read is enabled.");
            // check that efproxy is installed
            boolean isAppInstalled = false;
            PackageManager pm = getPackageManager();
            if (pm != null) {
                try {
                   // A missing package throws NameNotFoundException, which is caught below and
                   // leaves isAppInstalled false.
                   PackageInfo info = pm.getPackageInfo("com.motorola.multiconfig.efproxy", 0);
                   if (info != null) {
                       isAppInstalled = true;
                   } else {
                       isAppInstalled = false;
                   }
               } catch (PackageManager.NameNotFoundException e) {
                   Log.v("Multiconfig","EFProxy not found, continuing without GID1: " + e.getMessage());
                   isAppInstalled = false;
               }
            }

            if (isAppInstalled) {
                // receiver to get EF read data
                if (mGID1Receiver == null) {
                    mGID1Receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // if the SIM is not ready yet, wait for it to be loaded
                            if (!isSimStateReady()) {
                                // If the SIM is not READY when the reply comes, this waits for the
                                // next LOADED broadcast, which runs readGID1 again through the
                                // handler and sends a new request.
                                registerForSimState();
                            } else {
                                String gid1 = intent.getStringExtra("com.motorola.multiconfig.efproxy.EXTRA_EF_DATA_STRING");
                                // A missing extra becomes an empty string, which
                                // startWarningDialog treats like null and so adds no EXTRA_GID1.
                                if (gid1 == null) {
                                    gid1 = "";
                                }
                                Log.v("Multiconfig", "GID1 Read Complete: " + gid1);
                                startWarningDialog(gid1);
                            }
                        }
                    };
                }
                IntentFilter readGID1CompleteFilter = new IntentFilter("com.motorola.multiconfig.efproxy.ACTION_READ_EF_COMPLETE");
                // only a sender that may read the SIM's files, as EFProxy does, can answer
                this.registerReceiver(mGID1Receiver, readGID1CompleteFilter, Manifest.permission.MODIFY_PHONE_STATE, null);
                Log.v("Multiconfig", "Broadcasting " + "com.motorola.multiconfig.efproxy.ACTION_REQUEST_EF_READ");
                // broadcast request to EFProxy
                Intent readGID1 = new Intent("com.motorola.multiconfig.efproxy.ACTION_REQUEST_EF_READ");
                // set the flag to get the result in a string format
                readGID1.putExtra("com.motorola.multiconfig.efproxy.EXTRA_CONVERT_TO_STRING", true);
                // set the path and id for GID1
                readGID1.putExtra("com.motorola.multiconfig.efproxy.EXTRA_EF_PATH", "3F007F20");
                readGID1.putExtra("com.motorola.multiconfig.efproxy.EXTRA_EF_ID", 0x006F3E);
                // success only means the request went out; from here the dialog depends on a reply
                // reaching mGID1Receiver.
                this.sendBroadcast(readGID1);
                success = true;
            }
        } else {
            Log.v("Multiconfig", "GID1 read is NOT enabled. Continuing...");
        }
        return success;
    }

    private void startWarningDialog(String gid1) {
        String currentIccid = getCurrentSimIccid();
        String savedIccid = getSimIccid(getApplicationContext());
        boolean simChanged = false;
        // simChanged needs both ICCIDs non-empty and different, so with no saved ICCID (default
        // "") a first SIM never counts as a change and only dialog_shown decides.
        if ((!TextUtils.isEmpty(savedIccid) && !TextUtils.isEmpty(currentIccid)) && (!currentIccid.equals(savedIccid))) {
            simChanged = true;
        }
        // Check SIM and dialog status.
        if ((!isDialogShown(getApplicationContext()) || simChanged)
                && (getDialogCounter(getApplicationContext()) < 3)) {
            // show the dialog only once in complete boot cycle.
            Log.w("Multiconfig", "showWarningDialog() SHOW DIALOG ONLY ONCE EACH BOOT");
            // Remember the ICCID of the current SIM.
            setSimIccid(getApplicationContext(), currentIccid);
            Intent newIntent = new Intent(getApplicationContext(), WarningAlertActivity.class);
            // NEW_TASK is needed because the activity is started from a Service context rather
            // than from an activity.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The trim check also leaves out a GID1 that holds only whitespace.
            if (gid1 != null && gid1.trim().length() > 0)
                newIntent.putExtra(WarningAlertActivity.EXTRA_GID1, gid1);
            startActivity(newIntent);
        }
    }

    private int getCurrentSimState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState();
    }

    private boolean isSimStateReady() {
        return (TelephonyManager.SIM_STATE_READY == getCurrentSimState());
    }

    /**
     * Each field is nulled after it is unregistered, so a receiver is never unregistered twice.
     */
    private void unregisterReceivers() {
        if (mSimStateListener != null) {
            unregisterReceiver(mSimStateListener);
            mSimStateListener = null;
        }
        if (mGID1Receiver != null) {
            unregisterReceiver(mGID1Receiver);
            mGID1Receiver = null;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    private void registerForSimState() {
        Log.w("Multiconfig", "Sim is not in ready state...");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        // Unregistering first keeps a repeat call, such as one from the GID1 receiver, from
        // leaving two listeners that both schedule reads.
        if (mSimStateListener != null) {
            unregisterReceiver(mSimStateListener);
        }
        mSimStateListener = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Monitor sim state
                if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                    // Only the "LOADED" value acts; any other value or a missing extra is ignored.
                    // The listener stays registered, so each later LOADED broadcast schedules
                    // another read.
                    final String stateExtra = intent.getStringExtra("ss");
                    Log.i("Multiconfig", "sim extra state:" + stateExtra);
                    if (stateExtra != null && stateExtra.equals("LOADED")) {
                        // Sim state for operator is loaded
                        handleSimReadSuccess();
                    } else if (stateExtra != null && stateExtra.equals("ABSENT")) {
                        // Absent SIM is not handled.
                    }
                }
            }
        };
        registerReceiver(mSimStateListener, intentFilter);
    }

    /*
     * Sim loaded; schedule the GID1 read and the warning dialog on the main thread.
     */
    public void handleSimReadSuccess() {
        // Dropping any pending message merges several LOADED broadcasts that arrive close together
        // into one read.
        mScheduler.removeMessages(SIM_READY_RECEIVED);
        Message msg = Message.obtain();
        msg.what = SIM_READY_RECEIVED;
        mScheduler.sendMessage(msg);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service if it is killed; the intent may then be
        // null, and here it is only passed to super.
        int retVal = START_STICKY;
        Log.w("Multiconfig", "onStartCommand()");
        super.onStartCommand(intent, flags, startId);
        // Check whether config is set or not.
        if ((MultiConfigUtils.getConfig() == -1)
                && (getDialogCounter(getApplicationContext()) < 3)) {
            registerForSimState();
        } else {
           Log.i("Multiconfig", "Do nothing.. disable service and return");
           MultiConfigUtils.removeUpdateConfigFileIfExists();
           MultiConfigUtils.disableActivity(this, SimStateService.class);
           MultiConfigUtils.disableActivity(this, BootCompleteReceiver.class);
           MultiConfigUtils.disableActivity(this, WarningAlertActivity.class);
           stopSelf();
           retVal = START_NOT_STICKY;
        }
        return retVal;
    }

    private String getCurrentSimIccid() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns "" when there is no TelephonyManager; the caller's TextUtils.isEmpty checks also
        // handle a null serial number.
        return (tm != null) ? tm.getSimSerialNumber() : "";
    }

    /**
     * Takes the first three characters, for example "310260" gives "310". null or fewer than three
     * characters gives null.
     */
    public static String getMcc(String plmnId) {
        String mcc = null;
        if (plmnId != null && plmnId.length() >= 3) {
            mcc = plmnId.substring(0, 3);
            Log.w("Multiconfig", "Mcc value :" + mcc);
        }
        return mcc;
    }

    /**
     * Takes everything after the third character, for example "310260" gives "260". Exactly three
     * characters gives "".
     */
    public static String getMnc(String plmnId) {
        String mnc = null;
        if (plmnId != null && plmnId.length() >= 3) {
            mnc = plmnId.substring(3);
            Log.w("Multiconfig", "Mnc value :" + mnc);
        }
        return mnc;
    }

    /**
     * Reads the counter before writing, so each dialog shown adds one. apply writes
     * asynchronously, and clearDialogShown never resets the counter, so the cap of 3 counts across
     * boots.
     */
    public static void setDialogShown(Context ctx) {
        int increment_count = getDialogCounter(ctx) + 1;
        SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("dialog_shown", true);
        ed.putInt("counter", increment_count);
        ed.apply();
    }

    /**
     * Resets only the per-boot flag; the counter and the saved ICCID are kept.
     */
    public static void clearDialogShown(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("dialog_shown", false);
        ed.apply();
    }

    public static boolean isDialogShown(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getBoolean("dialog_shown", false);
    }

    /**
     * commit writes synchronously, unlike the apply used for the dialog flag and counter.
     */
    public static void setSimIccid(Context ctx, String iccid) {
        SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("iccid", iccid);
        ed.commit();
    }

    /**
     * Returns "" when no ICCID was ever saved, which startWarningDialog treats as no previous SIM.
     */
    public static String getSimIccid(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getString("iccid", "");
    }

    public static int getDialogCounter(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getInt("counter", 0);
    }

}
