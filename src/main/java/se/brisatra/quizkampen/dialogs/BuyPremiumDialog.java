/*
 * Wraps a two-button CustomDialog offering premium. The "no" button reports cancellation to the
 * optional listener, and the "yes" button opens the store through PremiumPlayIntent and then
 * reports that. The dialog is built once in the constructor and displayed by show().
 */
package se.brisatra.quizkampen.dialogs;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.views.PremiumPlayIntent;

public class BuyPremiumDialog {
    private final CustomDialog mDialog;

    public BuyPremiumDialog(Context context, BuyPremiumDialogListener listener, String title, String body) {
        mDialog = init(context, title, body, listener);
    }

    /**
     * The listener may be null. The "no" button then gets a null click handler, and the "yes"
     * button still starts the store activity but skips the notification.
     */
    private CustomDialog init(@NonNull final Context context, @NonNull CharSequence title, @NonNull CharSequence body, @Nullable final BuyPremiumDialogListener listener) {
        return new CustomDialog.Builder(context)
                .withTitle(title)
                .withText(body)
                .addButton(1, context.getString(R.string.general_no),
                        listener == null ?
                                null :
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(@NonNull View v) {
                                        listener.canceledDialog();
                                    }
                                }, true, false)
                .addButton(0, context.getString(R.string.general_yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                // The store activity is requested from the dialog's own context,
                                // and only after that request does the listener hear
                                // openedGooglePlay.
                                Intent goToMarket = new PremiumPlayIntent(context);
                                context.startActivity(goToMarket);
                                if (listener != null) {
                                    listener.openedGooglePlay();
                                }
                            }
                        }, true, false)
                .build();
    }

    public void show() {
        mDialog.show();
    }
}
