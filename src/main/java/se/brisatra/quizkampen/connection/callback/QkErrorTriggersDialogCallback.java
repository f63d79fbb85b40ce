/*
 * Handles an API error response by showing its popup title and message in a one-button dialog on
 * the activity's UI thread. It calls onErrorDialogDismissed once that dialog goes away, and leaves
 * success handling to subclasses.
 */
package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

public abstract class QkErrorTriggersDialogCallback extends QkDialogTriggererCallback
{
    protected QkErrorTriggersDialogCallback(@NonNull final Context context)
    {
        super(context);
    }

    @Override
    protected void onApiError(JSONObject responseBody)
    {
        // optString does not throw on a missing key, so a response without popup fields still
        // produces a dialog.
        final String popUpTitle = responseBody.optString("popup_title");
        final String popUpText = responseBody.optString("popup_mess");
        final Runnable dismissListener = new Runnable()
        {
            @Override
            public void run()
            {
                onErrorDialogDismissed();
            }
        };

        // Without an activity no dialog appears and onErrorDialogDismissed is never called, so
        // subclasses cannot count on it after every error.
        if(mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The check runs inside the posted Runnable because the activity can start
                    // finishing between posting and running, and showing a dialog on a finishing
                    // activity can fail.
                    if(!mActivity.isFinishing())
                    {
                        new CustomDialog.Builder(mActivity)
                                .withTitle(popUpTitle)
                                .withText(popUpText)
                                .addButton(0, mActivity.getString(R.string.general_ok), null, true, true)
                                .setDismissListener(dismissListener)
                                .build()
                                .show();
                    }
                }
            });
        }
    }
}
