package com.motorola.multiconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * On every boot, resets the dialog state and starts monitoring the SIM so the user can be asked to select
 * the correct configuration.
 */

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.w("Multiconfig", "Recieved boot complete intent...\n");
        // Every boot up cycle, show pop up on SIM state change.
        SimStateService.clearDialogShown(context);
        context.startService(new Intent(context,SimStateService.class));
    }

}
