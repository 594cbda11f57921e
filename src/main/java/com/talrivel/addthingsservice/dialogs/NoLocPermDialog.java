/*
 * Shows a modal alert saying location permission is essential. Its only button calls
 * ListenerService.stopSelf with the activity and then finishes that activity.
 */
package com.talrivel.addthingsservice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.talrivel.addthingsservice.services.ListenerService;

import se.solrero.appToolbox.R;

/*
Shows the location permission required dialog
 */
public class NoLocPermDialog {

    /**
     * The builder takes the Activity rather than a plain Context because the dialog attaches to
     * that activity's window, and the click handler later calls finish on the same object.
     */
    public static void showNoLocationPermDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.location_perm_essential)
                .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ListenerService.stopSelf(context);
                        context.finish();
                    }
                });
        Dialog locationPermDialog = builder.create();
        locationPermDialog.show();
    }
}
