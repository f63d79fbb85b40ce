/*
 * Backs a list of game-table rows, one per GameTableCell, and turns each cell into a row view
 * according to its GameTableCellType. Each row type maps to its own recycled view type, so a row's
 * view is set up once by the ViewHolder constructor, which shows and styles the subviews that type
 * needs. Every later bind only fills in text and images through render. Games delegate their own
 * drawing back to the holder's public render methods. render stores the row position as a view
 * tag, and the shared click listener reads that tag to hand the clicked cell to an
 * OnGameTableClickListener.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.act.gametable.GameTableCellType;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;

/**
 * Adapts game-table cells to list rows and keeps one optional externally built view for the
 * play-button row.
 */
public class GameTableAdapter extends QkListAdapter<GameTableCell> {

    /**
     * The same list passed to the superclass, so positions used here line up with what the base
     * adapter sees.
     */
    private ArrayList<GameTableCell> data;
    private User user;
    /**
     * Shared by every row: it looks up the cell through the position tag that render stores on the
     * row root. It therefore needs setOnGameTableClickListener to have been called before any row
     * is clicked.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.TAG_POSITION);
            onGameTableClickListener.onGameTableClick(data.get(position));
        }
    };
    private OnGameTableClickListener onGameTableClickListener;
    /**
     * When set, this view is used as-is for the PLAY_BUTTON cell instead of an inflated row.
     */
    private View playButton;

    public GameTableAdapter(Context context, ArrayList<GameTableCell> data, User user) {
        super(context, 0, data);
        this.data = data;
        this.user = user;
    }

    public void setPlayButton(View playButton) {
        this.playButton = playButton;
    }

    public void setOnGameTableClickListener(OnGameTableClickListener onGameTableClickListener) {
        this.onGameTableClickListener = onGameTableClickListener;
    }

    @Override
    public GameTableCell getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getQkCount() {
        return data.size();
    }

    @Override
    public long getQkItemId(int position) {
        // Picks an id source per cell type so rows keep stable ids across data changes. Waiting
        // rows use their waiting-players text, recommended rows the user id, game rows the game
        // id, and the play button a fixed constant.
        GameTableCell cell = data.get(position);
        if (cell.getGameTableCellType() == GameTableCellType.WAITING_ACCEPT) {
            // Two waiting cells with the same text get the same id, and a change in that text
            // changes the id.
            return cell.getWaitingPlayersString().hashCode();
        } else if (cell.getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
            return Long.MAX_VALUE - 2;
        } else if (cell.getGameTableCellType() == GameTableCellType.RECOMMENDED_OPPONENT) {
            return cell.getUser().getId();
        } else {
            return cell.getQkGame().getId();
        }
    }

    @Override
    public int getQkViewTypeCount() {
        // One view type per enum constant, so views recycled for one cell type are never reused
        // for another. This matters because the ViewHolder configures visibility and styling only
        // once, at creation.
        return GameTableCellType.values().length;
    }

    @Override
    public int getQkItemViewType(int position) {
        // The ordinal is always within 0 to count-1, as the base adapter's view-type contract
        // requires.
        return getItem(position).getGameTableCellType().ordinal();
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
        // Returns the stored play-button view directly rather than inflating, so that row keeps
        // whatever the owner built into it.
        if (playButton != null && getItem(position).getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
            return playButton;
        } else {
            return layoutInflater.inflate(R.layout.qk_list_game_table_item, parent, false);
        }
    }

    @Override
    public void renderQkListView(int position, View convertView, ViewGroup parent) {
        // The external play-button view has no ViewHolder and needs no binding. If no play button
        // was set, a PLAY_BUTTON cell falls through to the normal row path.
        if (playButton != null && getItem(position).getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
            return;
        }

        GameTableCell item = getItem(position);
        ViewHolder.from(convertView, item.getGameTableCellType(), onClickListener).render(item, user, position);
    }

    /**
     * Receives the cell whose row root was clicked.
     */
    public static interface OnGameTableClickListener {
        /**
         * Runs when a game table cell is clicked.
         *
         * @param cell The game table cell
         */
        void onGameTableClick(GameTableCell cell);
    }

    /**
     * Caches a row's subviews and fonts. Its constructor decides which subviews are visible for
     * the row's type, and the render methods then only change content.
     */
    public static class ViewHolder {
        public View root;
        public TextView topText;
        public TextView centerText;
        public TextView centerSpanText;
        public TextView bottomText;
        public TextView rightTopText;
        public TextView rightBottomText;
        public ImageView avatarImage;
        public ImageView play;
        public ImageView chat;
        public ImageView centerImage;
        /**
         * Pixel sizes resolved from theme attributes once per holder and reused by the init
         * methods.
         */
        private float nickNameTextSize;
        private float smallTextSize;

        public static ViewHolder from(View view, GameTableCellType type, View.OnClickListener onClickListneer) {
            // The holder is stored on the view under its own tag key. On reuse, the passed type
            // and listener are ignored because the existing holder was built for the view's
            // original type.
            Object tag = view.getTag(R.id.TAG_VIEWHOLDER);
            if (tag instanceof ViewHolder) {
                tag = (ViewHolder) tag;
            } else {
                tag = new ViewHolder(view, type, onClickListneer);
                view.setTag(R.id.TAG_VIEWHOLDER, tag);
            }

            return (ViewHolder) tag;
        }

        public ViewHolder(View v, GameTableCellType type, android.view.View.OnClickListener onClickListener) {
            root = v;
            nickNameTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(v.getContext(), R.attr.font_size_nickname);
            smallTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(v.getContext(), R.attr.font_size_small);

            topText = (TextView) v.findViewById(R.id.topText);
            centerText = (TextView) v.findViewById(R.id.centerText);
            centerSpanText = (TextView) v.findViewById(R.id.centerSpanText);
            bottomText = (TextView) v.findViewById(R.id.bottomText);
            rightTopText = (TextView) v.findViewById(R.id.rightTopText);
            rightBottomText = (TextView) v.findViewById(R.id.rightBottomText);
            avatarImage = (ImageView) v.findViewById(R.id.avatarImage);
            play = (ImageView) v.findViewById(R.id.play);
            chat = (ImageView) v.findViewById(R.id.chatNotification);
            centerImage = (ImageView) v.findViewById(R.id.centerImage);
            // In right-to-left layouts the two right-hand texts are given START gravity, which
            // keeps them aligned to the leading edge. The call that clears gravity runs first.
            boolean isRTL = FeoGraphicsHelper.isRTL(v.getContext());
            if (isRTL) {
                rightTopText.setGravity(Gravity.NO_GRAVITY);
                rightTopText.setGravity(Gravity.START);
                rightBottomText.setGravity(Gravity.NO_GRAVITY);
                rightBottomText.setGravity(Gravity.START);
            }

            // Everything is hidden first, so each init method only has to switch on what its type
            // uses. A type not listed in the switch ends up with every optional subview hidden
            // except the avatar.
            topText.setVisibility(View.GONE);
            centerText.setVisibility(View.GONE);
            centerSpanText.setVisibility(View.GONE);
            bottomText.setVisibility(View.GONE);
            rightTopText.setVisibility(View.GONE);
            rightBottomText.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
            chat.setVisibility(View.GONE);
            centerImage.setVisibility(View.GONE);

            switch (type) {
                case MY_TURN:
                    initYourTurn();
                    break;
                case WAITING_ACCEPT:
                    initWaiting();
                    break;
                case OPPONENT_TURN:
                    initOpponentPlaying();
                    break;
                case FINISHED:
                    initFinished();
                    break;
                case RECOMMENDED_OPPONENT:
                    initRecommendedOpponents();
                    break;
            }

            // The listener is attached once here. Later binds only update the position tag it
            // depends on.
            root.setOnClickListener(onClickListener);
        }

        /**
         * Renders the viewholder.
         */
        public View render(GameTableCell item, User user, int position) {
            Game game = item.getQkGame();
            // The chat badge shows only when the game has unread messages and the last one was not
            // sent by this user. Cells without a game always hide it.
            if (game != null && game.isHaveUnreadMessages() && !game.calculateIsLastMessageMine(chat.getContext(), user.getId(), game.getOpponent().getId())) {
                chat.setVisibility(View.VISIBLE);
            } else {
                chat.setVisibility(View.GONE);
            }

            // Must be refreshed on every bind, because a recycled row would otherwise report the
            // position it had before.
            root.setTag(R.id.TAG_POSITION, position);

            // Cells without a game are either recommended opponents or waiting rows. Waiting rows
            // are also tagged inactive. Cells with a game pass this holder, the cell and the user
            // to the game's own renderGameTableCell.
            if (item.getQkGame() == null) {
                if (item.getGameTableCellType() == GameTableCellType.RECOMMENDED_OPPONENT) {
                    renderRecommendedOpponents(item);
                } else {
                    root.setTag(R.id.TAG_INACTIVE, 1);
                    renderWaiting(item);
                }
            } else {
                item.getQkGame().renderGameTableCell(this, item, user);
            }

            return root;
        }

        /**
         * Prepares the viewholder to render "your turn" games.
         */
        public void initYourTurn() {
            topText.setVisibility(View.VISIBLE);
            centerText.setVisibility(View.VISIBLE);
            rightTopText.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.VISIBLE);
            play.setVisibility(View.VISIBLE);

            // Top and bottom get the secondary style and the center and right texts get the
            // primary style. The center text is then enlarged to nickname size and set bold.
            FeoGraphicsHelper.addGameCellStyle2(topText);
            FeoGraphicsHelper.addGameCellStyle1(centerText);
            FeoGraphicsHelper.addGameCellStyle1(rightTopText);
            FeoGraphicsHelper.addGameCellStyle2(bottomText);

            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nickNameTextSize);
            centerText.setTypeface(FeoGraphicsHelper.getBoldFont(root.getContext()));

            Drawable drawable;
            // The arrow drawable is mirrored in right-to-left layouts so it points in the reading
            // direction.
            if (FeoGraphicsHelper.isRTL(root.getContext())) {
                drawable = FeoGraphicsHelper.flipDrawable(root.getContext(), R.drawable.gametable_ready_arrows);
            } else {
                drawable = ContextCompat.getDrawable(root.getContext(), R.drawable.gametable_ready_arrows);
            }

            play.setImageDrawable(drawable);
        }

        /**
         * Renders a monthly quiz where it is the user's turn.
         */
        public void renderPlayMonthlyQuiz(GameTableCell item, User user) {
            Context context = root.getContext();
            QkMonthlyQuiz quiz = ((QkMonthlyQuiz) item.getQkGame());

            // The avatar is hidden while its image is swapped and shown again afterwards. A
            // sponsor image is preferred when the sponsor has one; otherwise the regular avatar of
            // the game's opponent is used.
            avatarImage.setVisibility(View.GONE);
            if (quiz.getSponsor() != null && quiz.getSponsor().getImage() != null) {
                quiz.getSponsor().setImageBitmapForView(context, avatarImage);
            } else {
                AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.getQkGame().getOpponent(), false, item.getQkGame());
            }

            avatarImage.setVisibility(View.VISIBLE);

            // The top text reads "new" until the settings record that this quiz id has been seen.
            // It is cleared otherwise, so a recycled row does not keep an old label.
            if (!QkSettingsHelper.hasSeenMonthlyQuiz(context, quiz.getId())) {
                topText.setText(context.getString(R.string.general_new));
            } else {
                topText.setText("");
            }

            centerText.setText(quiz.getName());
            bottomText.setText(context.getString(R.string.games_your_turn_vs) + " " + user.getName());
            // The expiry template takes the quiz's remaining-time string as its single argument.
            rightTopText.setText(String.format(context.getString(R.string.monthly_quiz_expires_in), quiz.getTimeUntilExpire(context)));
        }

        /**
         * Renders a monthly quiz that awaits its final results.
         */
        public void renderWaitingForMonthlyQuiz(GameTableCell item) {
            Context context = root.getContext();
            QkMonthlyQuiz quiz = ((QkMonthlyQuiz) item.getQkGame());
            // The sponsor image is drawn at half opacity here, while the fallback avatar is
            // requested with the flag set to true, as other non-playable rows do.
            if (quiz.getSponsor() != null && quiz.getSponsor().getImage() != null) {
                quiz.getSponsor().setImageBitmapForView(context, avatarImage);
                ViewHelper.setAlpha(avatarImage, 0.5f);
            } else {
                AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.getQkGame().getOpponent(), true, item.getQkGame());
            }
            rightTopText.setText(String.format(context.getString(R.string.monthly_quiz_expires_in), quiz.getTimeUntilExpire(context)));
            centerText.setText(String.format(context.getString(R.string.monthly_quiz_awaiting_final_results), quiz.getName()));
        }

        /**
         * Renders a "your turn" game.
         */
        public void renderYourTurn(GameTableCell item, User user) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.getQkGame().getOpponent(), false, item.getQkGame());

            topText.setText(R.string.games_your_turn_vs);

            String opponentName = item.getQkGame().getOpponent().getName();
            centerText.setText(opponentName);
            // The opponent's score comes first. For example, an opponent named Ann leading 3 to 2
            // against Bob gives "Ann 3-2 Bob".
            bottomText.setText(opponentName + " " + item.getQkGame().getOpponentScore() + "-" + item.getQkGame().getMyScore() + " " + user.getName());
            rightTopText.setText(item.getQkGame().getElapsedTimeString(root.getContext()));
        }

        /**
         * Prepares the viewholder to render a recommended opponent.
         */
        public void initRecommendedOpponents() {
            centerText.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.VISIBLE);
            play.setVisibility(View.VISIBLE);

            FeoGraphicsHelper.addGameCellStyle1(centerText);
            FeoGraphicsHelper.addGameCellStyle2(bottomText);

            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nickNameTextSize);
            centerText.setTypeface(FeoGraphicsHelper.getBoldFont(root.getContext()));
            // Unlike initYourTurn, the arrow drawable is set unmirrored regardless of layout
            // direction.
            play.setImageResource(R.drawable.gametable_ready_arrows);
        }

        /**
         * Renders a recommended opponent cell.
         */
        public void renderRecommendedOpponents(GameTableCell item) {
            // No game is passed to the avatar factory, since a recommended-opponent cell carries
            // only a user.
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.getUser(), false, null);
            User user = item.getUser();
            String opponentName = user.getName();
            int nMutualOpponents = user.getnMutualOpponents();
            ArrayList<User> mutuals = user.getMutualOpponents();
            centerText.setText(opponentName);

            String mutualText;
            // Exactly one known mutual opponent is named in the text. With no list, or a list of
            // any other size, the text shows the nMutualOpponents count instead; for example, an
            // empty list with a count of 4 gives the count template with 4.
            if (mutuals != null && mutuals.size() == 1) {
                mutualText = String.format(root.getContext().getString(R.string.recommended_opponents_x_is_mutual_opponent), mutuals.get(0).getName());
            } else {
                mutualText = String.format(root.getContext().getString(R.string.n_common_opponents), nMutualOpponents);
            }

            bottomText.setText(mutualText);
        }

        /**
         * Prepares the viewholder to render a "waiting for players" game cell.
         */
        public void initWaiting() {
            centerText.setVisibility(View.VISIBLE);
            // The center text takes the pixel size that centerSpanText has from the layout, so
            // waiting rows match the finished-game text size.
            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerSpanText.getTextSize());
            FeoGraphicsHelper.addGameCellStyle2(centerText);
            // The waiting avatar is set once at creation, because render never changes the avatar
            // for waiting rows.
            avatarImage.setImageResource(R.drawable.gametable_waiting_avatar);
        }

        /**
         * Renders waiting for players cell.
         */
        public void renderWaiting(GameTableCell item) {
            String waitingString = root.getContext().getString(R.string.games_waiting_for_x_players);
            // The template is filled with the cell's number of waiting games.
            waitingString = String.format(waitingString, item.getnWaitingGames());

            centerText.setText(waitingString);
        }

        /**
         * Prepares the viewholder to render "Opponent is playing" row.
         */
        public void initOpponentPlaying() {
            centerText.setVisibility(View.VISIBLE);
            rightTopText.setVisibility(View.VISIBLE);
            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            FeoGraphicsHelper.addGameCellStyle2(centerText);
            FeoGraphicsHelper.addGameCellStyle2(rightTopText);
        }

        /**
         * Renders a "opponent is playing" row.
         */
        public void renderOpponentPlaying(GameTableCell item) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.getQkGame().getOpponent(), true, item.getQkGame());

            String opponentWaitingText = root.getContext().getResources().getString(R.string.games_plays_round_xx);
            String name = item.getQkGame().getOpponent().getName();
            int roundNbr = item.getQkGame().getRound();

            // In the Arabic version the text is formatted with Locale.ENGLISH, so the round number
            // is written with ASCII digits. Otherwise the default locale formats it.
            if (QkLanguageHelper.isArabicVersion(root.getContext())) {
                opponentWaitingText = String.format(Locale.ENGLISH, opponentWaitingText, name, roundNbr);
            } else {
                opponentWaitingText = String.format(opponentWaitingText, name, roundNbr);
            }

            centerText.setText(opponentWaitingText);
            rightTopText.setText(item.getQkGame().getElapsedTimeString(root.getContext()));
        }

        /**
         * Prepares the viewholder to render finished games.
         */
        public void initFinished() {
            // Finished rows use the spanning center text and the lower right text. Whether the
            // center shows text or an image is decided per bind, not here.
            centerSpanText.setVisibility(View.VISIBLE);
            rightBottomText.setVisibility(View.VISIBLE);
            FeoGraphicsHelper.addGameCellStyle1(centerSpanText);
            FeoGraphicsHelper.addGameCellStyle2(rightBottomText);
        }

        /**
         * Renders a monthly quiz that is finished.
         */
        public void renderMonthlyQuizFinished(GameTableCell item) {
            Context context = root.getContext();
            QkMonthlyQuiz quiz = ((QkMonthlyQuiz) item.getQkGame());
            if (quiz.getSponsor() != null && quiz.getSponsor().getImage() != null) {
                quiz.getSponsor().setImageBitmapForView(context, avatarImage);
                ViewHelper.setAlpha(avatarImage, 0.5f);
            } else {
                AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.getQkGame().getOpponent(), true, item.getQkGame());
            }

            // The center image is hidden again, because a recycled finished row may have shown the
            // win image.
            centerImage.setVisibility(View.GONE);

            centerSpanText.setVisibility(View.VISIBLE);
            switch (item.getQkGame().getGameResult()) {
                case WIN:
                    long numPlayers = quiz.getNumberOfPlayers();
                    // The share of other players beaten, truncated to an int. For example, 101
                    // players with ranking 11 gives (101-11)/(100)*100 = 90, and first place
                    // always gives 100. With a single player the float division is 0/0, giving
                    // NaN, which the int cast turns into 0.
                    centerSpanText.setText(String.format(context.getString(R.string.monthly_quiz_you_beat_percentage), (int) (((float) numPlayers - quiz.getYourRanking()) / ((float) numPlayers - 1) * 100f) + "%"));
                    rightBottomText.setText(quiz.getName());
                    break;
                case TIMED_OUT:
                    String timeOutText;
                    // Each timed-out row shows a different message depending on whether this user
                    // or the opponent ran out of time.
                    if (item.getQkGame().youTimedOut()) {
                        timeOutText = root.getContext().getResources().getString(R.string.you_timed_out);
                    } else {
                        timeOutText = root.getContext().getResources().getString(R.string.timed_out);
                    }
                    centerSpanText.setText(timeOutText);
                    rightBottomText.setText(quiz.getName());
                    break;
            }
        }

        /**
         * Renders a finished game.
         */
        public void renderFinished(GameTableCell item) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, item.getQkGame().getOpponent(), true, item.getQkGame());
            String againstString = root.getContext().getResources().getString(R.string.games_vs_x);
            againstString = String.format(againstString, item.getQkGame().getOpponent().getName());
            // The lower right text always reads "vs" plus the opponent name, whatever the result.
            rightBottomText.setText(againstString);

            centerImage.setVisibility(View.GONE);

            switch (item.getQkGame().getGameResult()) {
                case WIN:
                    // A win shows the win image instead of text. Every other handled result shows
                    // the spanning text again, because a previous bind may have hidden it.
                    centerSpanText.setVisibility(View.GONE);
                    centerImage.setVisibility(View.VISIBLE);
                    centerImage.setImageResource(R.drawable.gametable_vinst);
                    break;
                case LOSS:
                    centerSpanText.setVisibility(View.VISIBLE);
                    centerSpanText.setText(root.getContext().getResources().getString(R.string.games_loss));
                    break;
                case DRAW:
                    centerSpanText.setVisibility(View.VISIBLE);
                    centerSpanText.setText(root.getContext().getResources().getString(R.string.games_tie));
                    break;
                case TIMED_OUT:
                    centerSpanText.setVisibility(View.VISIBLE);
                    String timeOutText;
                    if (item.getQkGame().youTimedOut()) {
                        timeOutText = root.getContext().getResources().getString(R.string.you_timed_out);
                    } else {
                        timeOutText = root.getContext().getResources().getString(R.string.timed_out);
                    }
                    centerSpanText.setText(timeOutText);
                    break;
                case GIVE_UP:
                    centerSpanText.setVisibility(View.VISIBLE);
                    String gaveUpText;
                    // Which give-up message appears depends on whether this user is the one who
                    // gave up.
                    if (item.getQkGame().youGaveUp()) {
                        gaveUpText = root.getContext().getResources().getString(R.string.you_gave_up);
                    } else {
                        gaveUpText = root.getContext().getResources().getString(R.string.opponent_gave_up);
                    }
                    centerSpanText.setText(gaveUpText);
                    break;
            }
        }

    }
}
