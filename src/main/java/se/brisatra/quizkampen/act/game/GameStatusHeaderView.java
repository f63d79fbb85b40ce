/*
 * Draws a game header with the user's avatar and name at the start edge, the opponent's at the end
 * edge, and the score centered between them. The constructor stores the sizes, game and user
 * before calling addAvatars and then addScore, because both read those fields. A null game yields
 * only the user's own avatar and no score. The dark-text flag gives the name labels and the score
 * a dark color with a white shadow. The opponent's avatar may also get an add-friend dialog on tap
 * and a gift button.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.GiftPremiumButton;

public class GameStatusHeaderView extends FrameLayout {

    /**
     * Fixed IDs reused inside each avatar container. Relative rules resolve within one
     * RelativeLayout, so the gift button's ABOVE rule finds the name label in its own container.
     */
    private static final int AVATAR_ID = 66;
    /**
     * Share of header width for each avatar column, e.g. a 1080 px header gives 378 px columns and
     * leaves 324 px in the middle.
     */
    private static final float AVATAR_TEXT_WIDTH_RATIO = 0.35f;
    private static final int NAME_ID = 65;
    private final boolean isUseDarkTextEverywhere;
    private int headerWidth, headerHeight;
    private Game game;
    private User user;

    public GameStatusHeaderView(Context context, int headerWidth, int headerHeight, Game game, User user, boolean useDarkTextEverywhere) {

        super(context);
        this.headerWidth = headerWidth;
        this.headerHeight = headerHeight;
        this.user = user;
        this.game = game;
        isUseDarkTextEverywhere = useDarkTextEverywhere;

        // The score is added last, so within this FrameLayout it draws above any avatar column it
        // overlaps.
        addAvatars(context);
        addScore(context);
    }

    /**
     * Create a view that contains an avatar image and a name label.
     * In product 2, pressing it opens the opponent's details where the opponent can be added as a friend.
     *
     * @param context the context
     * @param user    the user to display
     * @param me      true if this view is supposed to represent a view for myself or false otherwise
     * @return the created avatarView
     */
    private RelativeLayout createAvatarView(final Context context, User user, boolean me) {
        RelativeLayout avatarView = new RelativeLayout(context);

        // The avatar is a square whose side comes from the theme's avatar_size attribute; the same
        // value sizes the score box and the gift button.
        final int avatarImageSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatarImageSize, avatarImageSize);
        avatarParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        AvatarView avatar;
        // Only the opponent's AvatarView is also given the game.
        if (me) {
            avatar = new AvatarView(context, user); // me
        } else {
            avatar = new AvatarView(context, user, game); // opponent
        }

        avatar.setId(AVATAR_ID);
        avatarView.addView(avatar, avatarParams);

        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // user must be non-null here. Callers pass either the constructor's user or
        // game.getOpponent().
        String nameString = user.getName();

        TextView name = new TextView(context);
        name.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setText(nameString);
        name.setSingleLine(true);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium));
        name.setGravity(Gravity.CENTER);
        FeoGraphicsHelper.addMiguelStyle1(name);

        // Dark mode sets the dark color and a white shadow with a 1 dp radius, offset 0.8 dp right
        // and 1 dp down; addScore applies the same treatment.
        if (isUseDarkTextEverywhere) {
            name.setTextColor(ContextCompat.getColor(context, R.color.game_finished_dialog_dark_text));
            float radius = DpHelper.dipsToFloatPixels(1f, name.getContext());
            float dx = DpHelper.dipsToFloatPixels(0.8f, name.getContext());
            float dy = DpHelper.dipsToFloatPixels(1f, name.getContext());
            int shadowColor = Color.WHITE;
            name.setShadowLayer(radius, dx, dy, shadowColor);
        }

        name.setId(NAME_ID);
        avatarView.addView(name, nameParams);

        // Only the opponent's avatar, and only in the enterprise product, gets a tap action. Each
        // tap builds a new add-friend layout and dialog for game.getOpponent(), and the dialog
        // closes itself once the add-friend action finishes. The title is upper-cased with a fixed
        // English locale, so the device locale does not change it.
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && !me) {
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AddFriendLinearLayout rootLayout = new AddFriendLinearLayout(context, game.getOpponent());
                    final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(context).withTitle(context.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH)).withBody(rootLayout).setCancelable(true).build();
                    rootLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {
                        @Override
                        public void addFriendButtonActionFinish() {
                            addFriendCustomDialog.dismiss(false);
                        }
                    });
                    addFriendCustomDialog.show();
                }
            });
        }

        return avatarView;
    }

    /**
     * Add a view which shows the score of both players
     */
    private void addScore(Context context) {
        // Without a game there is no score to show, so no score view is added.
        if (game == null) {
            return;
        }
        int myScore = game.getMyScore();
        int opponentScore = game.getOpponentScore();
        String s;
        // In RTL the order is swapped, e.g. mine 3 and opponent 5 gives " 3 - 5 " in LTR but " 5 -
        // 3 " in RTL. Because the view is then forced to LTR, the user's own score lands on the
        // right, beside the user's avatar at the START edge.
        if (FeoGraphicsHelper.isRTL(context))
            s = " " + opponentScore + " - " + myScore + " ";
        else
            s = " " + myScore + " - " + opponentScore + " ";
        final int avatarImageSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
        FeoAutoFitTextView2 score = new FeoAutoFitTextView2(context);
        // Necessary in RTL for the "-" sign to not change position according to the text
        if (FeoGraphicsHelper.isRTL(context) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            score.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            score.setTextDirection(TEXT_DIRECTION_LTR);
        }
        score.setText(s);
        score.setSingleLine();
        score.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        score.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_huge));
        // The limit handed to the auto-fit view is 30% of the header height, e.g. a 200 px header
        // gives 60.
        int maxHeight = (int) (headerHeight * 0.3);
        score.setMaxSize(maxHeight);
        score.setGravity(Gravity.CENTER);
        FeoGraphicsHelper.addMiguelStyle1(score);

        if (isUseDarkTextEverywhere) {
            score.setTextColor(ContextCompat.getColor(context, R.color.game_finished_dialog_dark_text));
            float radius = DpHelper.dipsToFloatPixels(1f, score.getContext());
            float dx = DpHelper.dipsToFloatPixels(0.8f, score.getContext());
            float dy = DpHelper.dipsToFloatPixels(1f, score.getContext());
            int shadowColor = Color.WHITE;
            score.setShadowLayer(radius, dx, dy, shadowColor);
        }

        // The score box is 1.8 avatars wide and one avatar tall, centered in the header, e.g. a
        // 100 px avatar gives a 180 x 100 box.
        FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams((int) (avatarImageSize * 1.8f), avatarImageSize);
        scoreParams.gravity = Gravity.CENTER;
        addView(score, scoreParams);
    }

    /**
     * Add my own avatar view and, if there is a game, my opponent's avatar view
     */
    private void addAvatars(final Context context) {
        // Both avatar columns share this width, fill the header height and sit at the bottom, the
        // user's at START and the opponent's at END.
        int textWidth = (int) (AVATAR_TEXT_WIDTH_RATIO * headerWidth);

        FrameLayout.LayoutParams myAvatarViewParams = new FrameLayout.LayoutParams(textWidth, LayoutParams.MATCH_PARENT);
        myAvatarViewParams.gravity = Gravity.START | Gravity.BOTTOM;
        View myAvatar = createAvatarView(context, user, true);
        addView(myAvatar, myAvatarViewParams);

        if (game != null) {
            final User opponent = game.getOpponent();
            RelativeLayout opponentAvatar = createAvatarView(context, opponent, false);
            FrameLayout.LayoutParams opponentAvatarViewParams = new FrameLayout.LayoutParams(textWidth, LayoutParams.MATCH_PARENT);
            opponentAvatarViewParams.gravity = Gravity.END | Gravity.BOTTOM;
            addView(opponentAvatar, opponentAvatarViewParams);

            // Only for human opponents who can be gifted, and not in the Fulmium product
            if (!opponent.isNotHuman() && opponent.showGift() && !ProductHelper.isFulmium(getContext())) {
                addGiftPremiumView(context, opponent, opponentAvatar);
            }
        }
    }

    /**
     * The gift button is a square 45% of the avatar size, e.g. a 100 px avatar gives 45 px. It is
     * pinned to the container's right edge with a right margin of avatar size plus half its width
     * (100 + 22 = 122 px), and it sits above the name label.
     */
    private void addGiftPremiumView(final Context context, final User opponent, RelativeLayout view) {
        final int avatarImageSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
        final int giftPremiumWidth = (int) (0.45 * (float) avatarImageSize);
        final int rightMargin = avatarImageSize + (giftPremiumWidth / 2);

        final GiftPremiumButton giftPremiumView = getGiftPremiumView(context, opponent);
        giftPremiumView.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams giftParams = new RelativeLayout.LayoutParams(giftPremiumWidth, giftPremiumWidth);
        giftParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        giftParams.addRule(RelativeLayout.ABOVE, NAME_ID);
        giftParams.setMargins(0, 0, rightMargin, 0);

        // The tap handler casts the view's context to QkActivity, so this header must live in one.
        // It passes the button, the opponent and the string "scoreboard" to the IAP helper.
        giftPremiumView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QkActivity) getContext()).getQkIapHelper()
                        .doGiftPremiumAction(giftPremiumView, opponent, "scoreboard");
            }
        });
        view.addView(giftPremiumView, giftParams);
    }

    /**
     * Public factory that builds the present-image button with a transparent background and the
     * user bound to it. It does not set a size or a click handler; callers add those, as
     * addGiftPremiumView does.
     */
    public static GiftPremiumButton getGiftPremiumView(final Context context, final User opponent) {
        final GiftPremiumButton giftPremiumView = new GiftPremiumButton(context);

        giftPremiumView.setImageResource(R.drawable.gift_premium_present);
        giftPremiumView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        giftPremiumView.setBackgroundColor(Color.parseColor("#00000000"));
        giftPremiumView.setUser(opponent);

        return giftPremiumView;
    }
}
