/*
 * Turns a successful JSON response into a typed model by converting it back to text and passing
 * it, with the model class given at construction, to GsonModel.deserialize. The JSON overload is
 * final, so subclasses handle success only through the typed onApiSuccess.
 */
package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import se.brisatra.quizkampen.models.GsonModel;

public abstract class QkGsonCallback<T extends GsonModel> extends QkErrorDialogAgnosticErrorTriggersDialogCallback
{
    private final Class<T> mModel;

    protected QkGsonCallback(@NonNull Activity activity, Class<T> model)
    {
        super(activity);
        mModel = model;
    }

    @Override
    protected final void onApiSuccess(JSONObject responseBody)
    {
        onApiSuccess(GsonModel.deserialize(responseBody.toString(), mModel));
    }

    protected abstract void onApiSuccess(T model);
}
