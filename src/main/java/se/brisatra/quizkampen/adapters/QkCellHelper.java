/*
 * Picks and applies the rounded-corner background of a list cell from where it sits in the list.
 * setCellBackground reads the view's tags, position, count and header flag to choose a QkCellType.
 * setBg turns that type into a StateListDrawable built from the type's two drawables in the static
 * cells map, tinted with the active, inactive or monthly-quiz color. A numeric key for the last
 * applied type and colors is kept in the view's TAG_CELL_TYPE tag, so a recycled view is rebuilt
 * only when something changed. Views passed in must have an Activity as context.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.StateSet;
import android.view.View;
import android.widget.Adapter;

import java.util.HashMap;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookPopupUserListAdapter;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class QkCellHelper {

    /**
     * Maps each cell type to its plain drawable (top) and its alpha drawable (bottom). The static
     * block fills it once for all six enum values, so get returns a holder for every QkCellType.
     */
    static HashMap<QkCellType, QkCellHolder> cells = new HashMap<>();

    static {
        cells.put(QkCellType.NO_ROUND_CELL, new QkCellHolder(R.drawable.cell_no_round, R.drawable.cell_no_round_alpha));
        cells.put(QkCellType.ROUND_2_3_4, new QkCellHolder(R.drawable.cell_2_3_4_round, R.drawable.cell_2_3_4_round_alpha));
        cells.put(QkCellType.ROUND_3_4, new QkCellHolder(R.drawable.cell_3_4_round, R.drawable.cell_3_4_round_alpha));
        cells.put(QkCellType.ROUND_2, new QkCellHolder(R.drawable.cell_2_round, R.drawable.cell_2_round_alpha));
        cells.put(QkCellType.ROUND_1_2, new QkCellHolder(R.drawable.cell_1_2_round, R.drawable.cell_1_2_round_alpha));
        cells.put(QkCellType.ROUND_1_2_3_4, new QkCellHolder(R.drawable.cell_all_round, R.drawable.cell_all_round_alpha));
    }

    /**
     * Views tagged TAG_PLAY_BUTTON == 1 get the start-game selector whatever their position: the
     * standalone variant when count is 1, and an RTL variant when the layout is right-to-left.
     * Other cells are shaped by position. With a header and count 3, position 0 gets ROUND_2,
     * position 1 NO_ROUND_CELL and position 2 ROUND_3_4. Without a header, a single cell gets
     * ROUND_1_2_3_4. Position 0 is tested first, so a one-item list never reaches the
     * last-position branch.
     */
    public static void setCellBackground(@Nullable Adapter adapter, // adapter used to know if we render monthly quizes
                                         View v,            // view to style
                                         int position,      // view placement in list.
                                         int count,         // number of items in list
                                         boolean usesHeader // is there an header above this view?
    ) {

        // Cells of this adapter keep whatever background they already have.
        if (adapter != null && adapter instanceof FacebookPopupUserListAdapter)
            return;

        Integer playTag = (Integer) v.getTag(R.id.TAG_PLAY_BUTTON);
        if (playTag != null && playTag == 1) {
            if (count == 1) {
                v.setBackgroundResource(FeoGraphicsHelper.isRTL(v.getContext()) ? R.drawable.gametable_start_game_alone_selector_rtl : R.drawable.gametable_start_game_alone_selector);
            } else {
                v.setBackgroundResource(FeoGraphicsHelper.isRTL(v.getContext()) ? R.drawable.gametable_start_game_selector_rtl : R.drawable.gametable_start_game_selector);
            }
        } else {
            if (position == 0) {
                if (usesHeader) {
                    if (count == 1)
                        setBg(v, QkCellType.ROUND_2_3_4, adapter, position);
                    else
                        setBg(v, QkCellType.ROUND_2, adapter, position);
                } else {
                    if (count == 1) {
                        setBg(v, QkCellType.ROUND_1_2_3_4, adapter, position);
                    } else {
                        setBg(v, QkCellType.ROUND_1_2, adapter, position);
                    }
                }
            } else if (position == count - 1) {
                setBg(v, QkCellType.ROUND_3_4, adapter, position);
            } else {
                setBg(v, QkCellType.NO_ROUND_CELL, adapter, position);
            }
        }
    }

    /**
     * Builds the key stored in TAG_CELL_TYPE as the plain sum of the enum ordinal and both colors;
     * for example ROUND_2 (ordinal 3) with colors 100 and 200 gives 303. Integer overflow wraps
     * silently, and the result is only ever compared for equality with the stored tag.
     */
    private static int cellHashCode(QkCellType qkCellType, int normalColor, int pressedColor) {
        return qkCellType.ordinal() + normalColor + pressedColor;
    }

    /**
     * Tints the cell with the quiz's own color and uses that color darkened by factor 0.9 for the
     * pressed state. Unlike setBg it keeps no tag key, so it rebuilds the drawable on every call.
     */
    public static void setMonthlyQuizBg(
            View v,                  // view to style
            QkCellType qkCellType,   // the type of resource to use
            QkMonthlyQuiz cqm        // the CQM
    ) {

        QkCellHolder cell = cells.get(qkCellType);
        Drawable normalDrawable = FeoGraphicsHelper.getMaskDrawable(v.getContext(), cell.bottom, cell.top, cqm.getColor());
        Drawable pressedDrawable = FeoGraphicsHelper.getMaskDrawable(v.getContext(), cell.bottom, cell.top, QkColorHelper.darker(cqm.getColor(), 0.9f));
        StateListDrawable bg = new StateListDrawable();
        // The pressed state goes in before the wildcard because a StateListDrawable uses the first
        // entry whose states match, and WILD_CARD matches every state.
        bg.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        bg.addState(StateSet.WILD_CARD, normalDrawable);
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(bg);
        } else {
            v.setBackgroundDrawable(bg);
        }
    }

    /**
     * Resolves the colors from the inactive tag, then rebuilds the background only when the stored
     * key differs, so rebinding an unchanged recycled view creates no new drawables.
     */
    public static void setBg(View v,                  // view to set bg on
                             QkCellType qkCellType,   // cell visual sub-type
                             Adapter adapter,         // used to make sure we display CQM with their own color.
                             int position             // position of cell in list.
    ) {

        Integer inactive = (Integer) v.getTag(R.id.TAG_INACTIVE);

        if (adapter != null && adapter instanceof GameTableAdapter) {
            GameTableAdapter gta = (GameTableAdapter) adapter;
            // A monthly quiz where it is the player's turn gets its own colors instead of the
            // shared cell colors.
            if (gta.getItem(position).getQkGame() instanceof QkMonthlyQuiz && gta.getItem(position).getQkGame().getGameState() == GameState.MY_TURN) {
                // Clearing the key forces the next regular setBg on this recycled view to rebuild.
                // Otherwise the key could still match colors that were drawn before the quiz
                // background replaced them.
                v.setTag(R.id.TAG_CELL_TYPE, null);
                setMonthlyQuizBg(v, qkCellType, (QkMonthlyQuiz) gta.getItem(position).getQkGame());
                return;
            }
        }

        int normalColor;
        int pressedColor;

        // TAG_INACTIVE equal to 1 selects the inactive palette; a missing tag or any other value
        // selects the active one. The casts require the view's context to be an Activity.
        if (inactive != null && inactive == 1) {
            normalColor = QkBackgroundActivity.getInactiveCellColor((Activity) v.getContext());
            pressedColor = QkBackgroundActivity.getInactiveCellPressedColor((Activity) v.getContext());
        } else {
            normalColor = QkBackgroundActivity.getActiveCellColor((Activity) v.getContext());
            pressedColor = QkBackgroundActivity.getActiveCellPressedColor((Activity) v.getContext());
        }

        Integer cellType = (Integer) v.getTag(R.id.TAG_CELL_TYPE);
        if (cellType == null || cellType != cellHashCode(qkCellType, normalColor, pressedColor)) {

            v.setTag(R.id.TAG_CELL_TYPE, cellHashCode(qkCellType, normalColor, pressedColor));

            QkCellHolder cell = cells.get(qkCellType);

            Drawable normalDrawable = FeoGraphicsHelper.getMaskDrawable(v.getContext(), cell.bottom, cell.top, normalColor);
            Drawable pressedDrawable = FeoGraphicsHelper.getMaskDrawable(v.getContext(), cell.bottom, cell.top, pressedColor);

            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            bg.addState(StateSet.WILD_CARD, normalDrawable);

            v.setBackgroundDrawable(bg);

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            // Render in software on API 14 to 17.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && currentapiVersion <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    public enum QkCellType {
        NO_ROUND_CELL,
        ROUND_2_3_4,
        ROUND_3_4,
        ROUND_2,
        ROUND_1_2,
        ROUND_1_2_3_4
    }

    private static class QkCellHolder {
        public int top;
        public int bottom;

        public QkCellHolder(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }
}
