package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * For background calls: server errors are ignored and no dialog is shown.
 */
public abstract class QkErrorAgnosticCallback extends QkDialogTriggererCallback {

    public QkErrorAgnosticCallback(@NonNull Context context) {
        super(context);
    }
}
