/*
 * Asks the user to confirm joining a target group whose name arrives as an intent extra, in a
 * dialog that cannot be cancelled. Yes or No each send a broadcast whose action alone carries the
 * answer, and then finish the activity. Receivers must therefore register for the two action
 * constants below, since the broadcast intent has no extras.
 */
package io.rollout.sdk.xaaf.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class TargetGroupDialogActivity extends Activity
{
    /**
     * The extra key under which the starting intent must supply the group name shown in the
     * dialog.
     */
    public static final String TARGET_GROUP_ACTIVITY_EXTRA_NAME = "targetGroupName";
    /**
     * The broadcast actions for Yes and No. The group name is not sent back, so a receiver relies
     * only on which of these two actions arrives.
     */
    public static final String TARGET_GROUP_ACTIVITY_RESULT_YES = "io.rollout.sdk.xaaf.android.activities.targetGroupResultYes";
    public static final String TARGET_GROUP_ACTIVITY_RESULT_NO = "io.rollout.sdk.xaaf.android.activities.targetGroupResultNo";

    private String targetGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        final Activity activity = this;

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        targetGroupName = extras.getString(TARGET_GROUP_ACTIVITY_EXTRA_NAME);

        // The dialog is not cancellable, so back presses and outside taps do not close it.
        // Choosing Yes or No is the only way out, and one of the two broadcasts is always sent.
        new AlertDialog.Builder(activity).setTitle(targetGroupName + " Target Group")
                .setMessage("Please confirm you wish to join " + targetGroupName + " target group")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(TARGET_GROUP_ACTIVITY_RESULT_YES);
                        // The application context sends the broadcast, so the send does not depend
                        // on this activity, which finishes on the next line.
                        activity.getApplicationContext().sendBroadcast(intent);
                        activity.finish();
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(TARGET_GROUP_ACTIVITY_RESULT_NO);
                        activity.getApplicationContext().sendBroadcast(intent);
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
