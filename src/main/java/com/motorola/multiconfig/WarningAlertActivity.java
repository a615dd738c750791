package com.motorola.multiconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.motorola.multiconfigutils.MultiConfigUtils;
import com.motorola.multiconfigutils.PlmnToConfigIdParser;

public class WarningAlertActivity extends Activity {
    public static final String EXTRA_GID1 = "com.motorola.multiconfig.EXTRA_GID1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Multiconfig", "WarningAlertActivity::onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // show dialog here
        showWarningDialog();
    }

    /*
     * This will show warning dialog to the user to request for appropriate selection.
     */
    public void showWarningDialog() {

        final Intent intent = getIntent();
        final boolean enableStrictMcc = getResources().getBoolean(R.bool.enable_strict_mcc);
        final String gid1 = intent.getStringExtra(EXTRA_GID1);

         AlertDialog dialog = new AlertDialog.Builder(WarningAlertActivity.this)
                .setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.warning_title)
                .setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String plmnId = null;
                        /*
                         * Read the current SIM details and set the configuration that matches them.
                         */

                        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
                                Context.TELEPHONY_SERVICE);
                        if (tm == null) {
                            // Unable to read SIM details; nothing is done.
                            Log.i("Multiconfig", "WarningAlertActivity::TelephonyManager is null return");
                        } else {
                            plmnId = tm.getSimOperator();
                            String simIccId = tm.getSimSerialNumber();
                            String spn = tm.getSimOperatorName();

                            Log.w("Multiconfig", "SIM ICC ID :" + simIccId);
                            Log.w("Multiconfig", "Sim MccMnc Value:" + plmnId);
                            Log.w("Multiconfig", "SPN from sim :" + spn);
                            // Check configId from Plmn value.
                            String configId = PlmnToConfigIdParser.getConfigIdFromXml(getBaseContext(),
                                    SimStateService.getMcc(plmnId), SimStateService.getMnc(plmnId), spn, gid1, enableStrictMcc);
                            // update config id
                            MultiConfigUtils.setConfig(getApplicationContext(), Integer.parseInt(configId));
                            // close the dialog
                            dialog.dismiss();
                            // get rid of activity
                            finish();
                        }
                    }
                }).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    // Negative button is cancel which only closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // get rid of activity
                        finish();
                    }
                }).create();

        dialog.setMessage(Html.fromHtml(getHtmlString()));
                dialog.getWindow().setType(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

         /*
          * NOTE: Dialog dismissal is choice of user. Hence restrict dismissal by hard key or touching outside
          * region of the dialog must be avoided.
          */
         dialog.setCancelable(false);
         dialog.show();
         // Once dialog is shown, update the shared prefrence dialog status so that pop up dialog shown only once
         // with in complete boot cycle.
         SimStateService.setDialogShown(getApplicationContext());
    }

    private String getHtmlString() {
        return getString(R.string.warning_body_1) + "<br/><br/>"
                + getString(R.string.item1) + "<br/>"
                + getString(R.string.item2) + "<br/>"
                + getString(R.string.item3) + "<br/><br/>"
                + getString(R.string.warning_body_2);
    }
}
