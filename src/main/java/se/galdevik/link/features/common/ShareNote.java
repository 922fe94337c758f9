/*
 * Shares one JPEG capture by mail, Dropbox and/or Evernote, opening one target app after another.
 * shareCapture builds an intent for each chosen target and queues them by request code.
 * consumeRemainingIntents then launches the lowest code and removes it from the queue. The host
 * activity must forward its results to onActivityResult, which launches the next target. If an app
 * is missing, a dialog is shown instead, and dismissing it continues the chain.
 */
package se.galdevik.link.features.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;

import com.dalredor.coffee.Attachment;
import com.dalredor.coffee.IntentUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import se.galdevik.link.R;

public class ShareNote {
    /**
     * Receives the single final outcome of a share run; errors carry a short text such as
     * "FileNotFound".
     */
    public interface Listener {
        /**
         * On normal completion error is false and message is empty.
         */
        void onDone(boolean error, String message);
    }


    private Activity mActivity;
    private Listener mListener;

    public final static int REQUEST_DROPBOX = 4;
    public final static int REQUEST_EVERNOTE = 5;
    public final static int REQUEST_MAIL = 6;

    /**
     * Request code whose launch failed, so its chain continues from the dialog instead; -1 means
     * none.
     */
    private int mIgnoreRequest = -1;

    public ShareNote(Activity activity, Listener listener)
    {
        mActivity = activity;
        mListener = listener;
    }


    /**
     * Pending intents keyed by request code; the sparse array keeps keys sorted, so Dropbox (4)
     * runs before Evernote (5) and mail (6) whatever the append order.
     */
    private SparseArrayCompat<Intent> mShareIntents = new SparseArrayCompat<>();

    public void stop()
    {
        mListener.onDone(false, "");
    }


    public void shareCapture(String filePath, String subject, boolean shareMail, boolean shareDropbox, boolean shareEvernote)
    {

        // A new run drops anything left over from an earlier one.
        mShareIntents = new SparseArrayCompat<Intent>();

        Intent intent;
        ArrayList<String> paths = new ArrayList<>();
        paths.add(filePath);

        // A missing file ends the run with an error before any target is launched.
        if(shareMail)
        {
            ArrayList<Attachment> attachments = new ArrayList<>();
            attachments.add(new Attachment(filePath, "image/jpeg"));

            try {
                intent =  IntentUtils.buildSendMail(mActivity, new ArrayList<>(), subject, "",
                        new ArrayList<>(), new ArrayList<>(), attachments);
                mShareIntents.append(REQUEST_MAIL,intent);
            } catch (FileNotFoundException e) {
                mListener.onDone(true, "FileNotFound");
                return;
            }
        }
        if(shareDropbox)
        {
            try {
                intent =  IntentUtils.buildShareFiles(mActivity, paths,"image/jpeg");
                intent.setPackage("com.dropbox.android");
                mShareIntents.append(REQUEST_DROPBOX,intent);
            } catch (FileNotFoundException e) {
                mListener.onDone(true, "FileNotFound");
                return;
            }
        }
        if(shareEvernote)
        {
            try {
                intent =  IntentUtils.buildShareFiles(mActivity, paths,"image/jpeg");
                intent.setPackage("com.evernote");
                mShareIntents.append(REQUEST_EVERNOTE,intent);
            } catch (FileNotFoundException e) {
                mListener.onDone(true, "FileNotFound");
                return;
            }
        }
        // Example: choosing mail and Evernote queues keys 5 and 6; Evernote opens first, mail
        // opens after its result, and then onDone(false, "") is called.
        consumeRemainingIntents();

    }
    public void consumeRemainingIntents()
    {
        Log.d("ShareNote","consumeRemainingIntents: " + mShareIntents.size());
        new RuntimeException().printStackTrace();

        // An empty queue, including a run with no target chosen, counts as normal completion.
        if(mShareIntents.size() == 0)
        {
            mListener.onDone(false, "");
            return;
        }
        int requestCode = mShareIntents.keyAt(0);
        Intent intent = mShareIntents.get(requestCode);
        // The intent is removed before launching so the next call, from a result or a dialog
        // dismissal, moves on to the following target.
        mShareIntents.remove(mShareIntents.keyAt(0));
        try {
            mActivity.startActivityForResult(intent, requestCode);
        }
        catch(ActivityNotFoundException ex) {

            // Stays 0 for a code without a message, which ends the run with an error and leaves
            // the rest of the queue unlaunched.
            int textId = 0;
            if (requestCode == REQUEST_DROPBOX)
                textId = R.string.error_share_via_dropbox_missing;
            else if (requestCode == REQUEST_EVERNOTE)
                textId = R.string.error_share_via_evernote_missing;
            else if (requestCode == REQUEST_MAIL)
                textId = R.string.error_share_via_mail_missing;

            if (textId != 0) {

                final AlertDialog dialog = new AlertDialog.Builder(mActivity,
                        R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(textId)
                        .setPositiveButton(android.R.string.ok, null).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        consumeRemainingIntents();
                    }
                });
                dialog.show();

            } else {
                mListener.onDone(true, "ActivityNotFoundException: Unknown");
            }
            // Marks this code so that a later cancel for it does not advance the queue a second
            // time after the dialog has done so.
            mIgnoreRequest = requestCode;
            ex.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("ShareNote","Request code: " + requestCode + " ResultCode: " + resultCode);

        if(resultCode == Activity.RESULT_CANCELED)
        {
            // The marker is cleared after one use; any other cancel just moves on.
            if(mIgnoreRequest == requestCode)
                mIgnoreRequest = -1;
            else
                consumeRemainingIntents();
            return;
        }

        // Successful results for the three known codes all advance the queue; other codes are
        // ignored.
        switch(requestCode){
            case REQUEST_DROPBOX:
                consumeRemainingIntents();
                break;
            case REQUEST_EVERNOTE:
            case REQUEST_MAIL:
                consumeRemainingIntents();
                break;
        }

    }


}
