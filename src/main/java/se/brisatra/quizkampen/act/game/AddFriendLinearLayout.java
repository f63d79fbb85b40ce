package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

/**
 * Body of the user-details dialog: the user's avatar and name and a button that adds the user
 * as a friend of the logged-in player. The owner hears when the button's action is done.
 */
public class AddFriendLinearLayout extends LinearLayout {

    public interface ActionFinishListener {
        void addFriendButtonActionFinish();
    }

    private ActionFinishListener actionFinishListener;

    public AddFriendLinearLayout(final Context context, final User friend) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = DpHelper.asIntPixels(12, context);
        setPadding(padding, padding, padding, padding);

        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AvatarFactory.setAvatarForUser(context, avatar, friend, false, null);
        int avatarSize = DpHelper.asIntPixels(96, context);
        addView(avatar, new LayoutParams(avatarSize, avatarSize));

        TextView name = new TextView(context);
        name.setText(friend.getName());
        name.setGravity(Gravity.CENTER);
        name.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        name.setTextColor(Color.WHITE);
        LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.setMargins(0, padding, 0, padding);
        addView(name, nameParams);

        Button addFriend = new Button(context);
        addFriend.setText(R.string.wp_game_plus_friend);
        addFriend.setContentDescription(context.getString(R.string.add_friend_desc));
        addFriend.setTextColor(Color.WHITE);
        addFriend.setBackgroundResource(R.drawable.add_friend_button_selector);
        addFriend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriend(context, friend);
                if (actionFinishListener != null) {
                    actionFinishListener.addFriendButtonActionFinish();
                }
            }
        });
        addView(addFriend, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static void addFriend(Context context, User friend) {
        if (!(context instanceof Activity)) {
            return;
        }
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        User me = dbHandler.getUser(QkSettingsHelper.getCurrentUserId(context));
        if (me != null) {
            QkPermissionsHelper.checkAddFriendPermissions(dbHandler, me, friend, (Activity) context);
        }
    }

    public void setOnActionFinishListener(ActionFinishListener actionFinishListener) {
        this.actionFinishListener = actionFinishListener;
    }
}
