package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Shows the server's error popup and does nothing when it is dismissed; the callback most screens
 * use.
 */
public abstract class QkErrorDialogAgnosticErrorTriggersDialogCallback extends QkErrorTriggersDialogCallback {

    public QkErrorDialogAgnosticErrorTriggersDialogCallback(@NonNull Context context) {
        super(context);
    }
}
