package se.brisatra.quizkampen.adapters;

import android.view.View;

import se.brisatra.quizkampen.models.User;

/**
 * The button at the end of a user row: onToggledButtonClick in edit mode, onUnToggledButtonClick
 * otherwise.
 */
public interface EditUserModeClick {
    void onToggledButtonClick(View view, User user);

    void onUnToggledButtonClick(View view, User user);
}
