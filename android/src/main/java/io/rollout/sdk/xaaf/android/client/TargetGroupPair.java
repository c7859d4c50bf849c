/*
 * Pairs this app instance with a target group in two steps. First, isPairingTargetGroup reads a
 * marked, Base64-encoded JSON payload from the clipboard, keeps its name and token in fields and
 * clears the clipboard. Then pairTargetGroup opens a dialog activity showing that name and waits
 * for a yes or no broadcast. A yes stores the token through the archiver, and either answer
 * unregisters both receivers and calls the handler. The second step reads fields set by the first,
 * so the clipboard check must succeed before pairing.
 */
package io.rollout.sdk.xaaf.android.client;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.rollout.sdk.xaaf.android.activities.TargetGroupDialogActivity;
import io.rollout.sdk.xaaf.experiments.TargetGroupLinkArchiver;
import io.rollout.sdk.xaaf.utils.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add target group pairing with current instance
 */
public class TargetGroupPair{

    private TargetGroupLinkArchiver targetGroupLinkArchiver;
    private Application app;
    private String targetGroupName;

    private String token;
    /**
     * Holds the yes and no receivers from the latest showDialog call, so either callback can
     * unregister both.
     */
    private BroadcastReceiver[] dialogReceivers;


    public TargetGroupPair(TargetGroupLinkArchiver targetGroupLinkArchiver, Application app) {
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.app = app;
    }

    /**
     * Returns if current instance can be pair with specific target group
     * @return true, clipboard has pairing data
     */
    public boolean isPairingTargetGroup() {
       return readPairingFromClipboard();
    }

    private boolean readPairingFromClipboard () {
        ClipboardManager myClipboard = (ClipboardManager) app.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(myClipboard == null || myClipboard.getPrimaryClip() == null ){
            return false;
        }

        if (myClipboard.getPrimaryClip().getItemCount() == 0)
            return false;

        // Only the first clip item is examined.
        ClipData.Item item = myClipboard.getPrimaryClip().getItemAt(0);

        // test if a primary clip exists
        if (item == null || item.getText() == null) {
            return false;
        }
        else
        {
            String text = item.getText().toString();
            // test if text in clipboard is a target group pairing payload
            if (!text.contains("Rollout_tgPairingId=")) {
                return false;
            }

            // Removes every occurrence of the marker wherever it appears; any surrounding text
            // stays part of the payload.
            text = text.replace("Rollout_tgPairingId=","");

            try {
                // Text that is not valid Base64 raises IllegalArgumentException, and JSON without
                // string fields name and token raises JSONException; both return false and leave
                // the clipboard as it was.
                String decoded = new String(Base64.decode(text, 0));
                JSONObject pairingDescriptor = new JSONObject(decoded);

                targetGroupName = pairingDescriptor.getString("name");
                token = pairingDescriptor.getString("token");


            } catch (JSONException e) {
                return false;
            }
            catch (IllegalArgumentException e) {
                return false;
            }

            // clean clipboard
            ClipData clip = ClipData.newPlainText("","");
            // The clipboard is overwritten with an empty plain-text clip only after a successful
            // parse, so the same payload is not picked up again.
            myClipboard.setPrimaryClip(clip);
            return true;
        }
    }

    /**
     * Query from user if he wants to pair his device with this source
     * @param handler asynchronic response
     */
    public void pairTargetGroup(final Handler handler) {

        showDialog(new BroadcastReceiver() {
            @Override
                public void onReceive(Context context, Intent intent) {
                unregisterDialogReceivers();
                // The token comes from the last successful clipboard read.
                targetGroupLinkArchiver.addTargetGroupLink(token);
                handler.onCompletion();
            }
        },  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterDialogReceivers();
                handler.onCompletion();
            }
        });
    }



    /**
     * One answer ends the dialog, so it unregisters both receivers.
     */
    private void unregisterDialogReceivers() {
        for (BroadcastReceiver receiver : dialogReceivers) {
            app.getApplicationContext().unregisterReceiver(receiver);
        }
    }

    protected void showDialog(BroadcastReceiver yesResponse, BroadcastReceiver noResponse) {
        dialogReceivers = new BroadcastReceiver[]{yesResponse, noResponse};
        // Both receivers are registered before the activity starts, so an early answer is not
        // lost; RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
        app.getApplicationContext().registerReceiver(yesResponse, new IntentFilter(TargetGroupDialogActivity.TARGET_GROUP_ACTIVITY_RESULT_YES), Context.RECEIVER_NOT_EXPORTED);
        app.getApplicationContext().registerReceiver(noResponse, new IntentFilter(TargetGroupDialogActivity.TARGET_GROUP_ACTIVITY_RESULT_NO), Context.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(app.getApplicationContext(), TargetGroupDialogActivity.class);
        intent.putExtra(TargetGroupDialogActivity.TARGET_GROUP_ACTIVITY_EXTRA_NAME, targetGroupName);
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.getApplicationContext().startActivity(intent);
    }

    public interface Handler {
        void onCompletion();
    }
}
