package se.brisatra.quizkampen.views;

import android.content.Context;
import android.widget.ImageView;

import se.brisatra.quizkampen.models.User;

/**
 * The button that gives the premium app to another player (the user it is for).
 */
public class GiftPremiumButton extends ImageView {

    private User user;

    public GiftPremiumButton(Context context) {
        super(context);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
