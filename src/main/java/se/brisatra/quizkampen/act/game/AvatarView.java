/*
 * Shows a user's avatar as an image view scaled to fit centred; both constructors hand loading to
 * AvatarFactory, the second passing the game where the first passes null.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

public class AvatarView extends ImageView {

    public AvatarView(@NonNull Context context, @NonNull User user) {
        super(context);
        AvatarFactory.setAvatarForUser(context, this, user, false, null);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public AvatarView(@NonNull Context context, @NonNull User user, Game game){
        super(context);
        AvatarFactory.setAvatarForUser(context, this, user, false, game);
        setScaleType(ScaleType.FIT_CENTER);
    }

}
