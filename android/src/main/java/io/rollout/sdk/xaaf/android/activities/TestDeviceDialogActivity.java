package io.rollout.sdk.xaaf.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the outcome of device pairing; the intent has to carry extras, and "isEnabled" chooses
 * between the success and error dialogs.
 */
public class TestDeviceDialogActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // If the key is missing this reads as false, so the error dialog is shown.
        boolean isEnabled = extras.getBoolean("isEnabled");

        if (isEnabled)
        {
            new AlertDialog.Builder(this)
                    .setTitle("Device Paired Successfully")
                    .setMessage("Congratulations!")

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .show();
        }
        else
        {
            // When there is no "error" extra the message is null and the dialog appears without
            // any message text.
            String error = extras.getString("error");

            new AlertDialog.Builder(this)
                    .setTitle("Pairing Error")
                    .setMessage(error)

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .show();
        }
    }
}
