/*
 * Builds the lifeline confirmation popup on top of LifelinePopupAndCoinsView's title bar and coin
 * balance: a body panel with a tab strip, name, description, cost line and use button. setTabs
 * fills the strip, and updateLifelineGUI sets current, which the use button and both razzles read.
 * Close, tab and use clicks only report to the listener; the screen changes when its update and
 * razzle methods are called from outside. Each razzle, after its delay, asks the listener to apply
 * the lifeline it captured. clearView cancels pending delays and drops the listener.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;

/**
 * The lifeline popup: one tab per lifeline of the game, the chosen lifeline's name, what it does
 * and what it costs, and a button to use it. The listener decides whether it may be used; after
 * paying, the coin or free-use razzle plays and the listener is told to apply the lifeline.
 */
public class LifelineConfirmView extends LifelinePopupAndCoinsView {

    /**
     * Length of the balance count-down and also the delay before lifelineConfirmUse, so the count
     * ends as the lifeline is applied.
     */
    private static final int COIN_RAZZLE_TIME = 1000;
    /**
     * Total length of the free pop: half for the scale-up and half for its reverse, then
     * lifelineConfirmUse fires.
     */
    private static final int FREE_RAZZLE_TIME = 600;

    public interface LifelineConfirmListener {
        void lifelineConfirmCloseClicked();

        void lifelineConfirmGoClicked(QkLifelineViewData lifelineViewData);

        void lifelineConfirmUse(QkLifelineViewData lifelineViewData);

        void lifelineConfirmTabClicked(QkLifelineViewData lifelineViewData);
    }

    private LifelineConfirmListener listener;
    /**
     * Main-looper handler for the razzle delays, so the listener runs on the UI thread; clearView
     * empties it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout tabs;
    private final TextView nameText;
    private final TextView descriptionText;
    private final TextView costText;
    /**
     * tabViews and tabDatas are parallel lists: index i of each is the same tab, which
     * updateLifelineGUI relies on when it marks the active one.
     */
    private final ArrayList<ImageView> tabViews = new ArrayList<>();
    private final ArrayList<QkLifelineViewData> tabDatas = new ArrayList<>();
    /**
     * The lifeline on screen; null until updateLifelineGUI runs, and the use button does nothing
     * while it is null.
     */
    private QkLifelineViewData current;

    public LifelineConfirmView(Context context, int cardWidth, int cardHeight, int statusViewHeight, LifelineConfirmListener listener) {
        super(context, cardWidth);
        this.listener = listener;
        // Starts gone; it has to be made visible before it shows.
        setVisibility(GONE);
        lifelinePopupView.setPopupTitle(context.getString(R.string.lifeline_confirm_title));
        lifelinePopupView.popupCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so once clearView nulls it the close button
                // does nothing.
                if (LifelineConfirmView.this.listener != null) {
                    LifelineConfirmView.this.listener.lifelineConfirmCloseClicked();
                }
            }
        });

        // A twentieth of the card width, e.g. 20 px on a 400 px card, used around the body and
        // above and below the cost line.
        int padding = cardWidth / 20;
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);
        // Shares the popup's panel drawable so the body has the same colour and rounded corners as
        // the card.
        body.setBackgroundDrawable(lifelinePopupView.popupBackground);
        // The body is at least the card height minus the status view, e.g. 600 - 100 = 500 px.
        body.setMinimumHeight(cardHeight - statusViewHeight);

        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        // The strip is 16% of the card width tall, 64 px on a 400 px card.
        body.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (cardWidth * 0.16f)));

        nameText = new TextView(context);
        nameText.setGravity(Gravity.CENTER);
        nameText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        // Text sizes are in pixels as fractions of the card width, so they scale with the card:
        // 24, 18 and 20 px for name, description and cost on a 400 px card.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardWidth * 0.06f);
        nameText.setTextColor(Color.WHITE);
        body.addView(nameText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        descriptionText = new TextView(context);
        descriptionText.setGravity(Gravity.CENTER);
        descriptionText.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardWidth * 0.045f);
        descriptionText.setTextColor(Color.WHITE);
        body.addView(descriptionText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        costText = new TextView(context);
        costText.setGravity(Gravity.CENTER);
        costText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        costText.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardWidth * 0.05f);
        costText.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams costParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        costParams.setMargins(0, padding, 0, padding);
        body.addView(costText, costParams);

        Button go = new Button(context);
        go.setText(R.string.lifeline_use);
        go.setTextColor(Color.WHITE);
        go.setBackgroundResource(R.drawable.green_button_selector);
        go.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to confirm until a lifeline has been shown.
                if (LifelineConfirmView.this.listener != null && current != null) {
                    LifelineConfirmView.this.listener.lifelineConfirmGoClicked(current);
                }
            }
        });
        body.addView(go, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        lifelinePopupView.addDescriptionView(body);
    }

    /**
     * One tab per supported type the game offers (its entry in the free list is not -1) and the
     * settings describe.
     */
    public void setTabs(ArrayList<Integer> myFreeLifelines, QkSettingsHelper qkSettingsHelper) {
        // Clearing all three first keeps the parallel lists in step with the strip when tabs are
        // set again.
        tabs.removeAllViews();
        tabViews.clear();
        tabDatas.clear();
        // A null list leaves an empty strip.
        if (myFreeLifelines == null) {
            return;
        }
        for (int type : QkLifeline.LIFELINES_SUPPORT) {
            // The free list is indexed by type. With [0, 2, -1], type 1 gets a tab, type 2 is
            // skipped for its -1, and type 3 is skipped because it is past the end.
            if (type >= myFreeLifelines.size() || myFreeLifelines.get(type) == -1) {
                continue;
            }
            // Types the settings have no details for are skipped as well, so the strip can have
            // fewer tabs than supported types.
            final QkLifelineViewData data = qkSettingsHelper.getLifelineDetails(type);
            if (data == null) {
                continue;
            }
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(QkLifelineViewData.getInactiveTrimmedImage(type));
            tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab.setContentDescription(getContext().getString(LifelineSideButton.getNameRes(type)));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tab click only reports its lifeline; the strip and texts change when
                    // updateLifelineGUI is called.
                    if (listener != null) {
                        listener.lifelineConfirmTabClicked(data);
                    }
                }
            });
            // Zero width with weight 1 splits the strip evenly, e.g. three tabs get a third each.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            tabViews.add(tab);
            tabDatas.add(data);
        }
    }

    /**
     * Shows the given lifeline and marks its tab.
     */
    public void updateLifelineGUI(QkLifelineViewData lifelineViewData) {
        // Stored first so the use button and the razzles act on this lifeline. The argument must
        // not be null, since its type is read right away.
        current = lifelineViewData;
        int type = lifelineViewData.type;
        nameText.setText(LifelineSideButton.getNameRes(type));
        descriptionText.setText(getDescriptionRes(type));
        // Always the paid price here; call updateFreeLifelineGUI afterwards to show a free use
        // instead.
        costText.setText(getContext().getString(R.string.lifeline_cost_x, lifelineViewData.getCost()));
        for (int i = 0; i < tabViews.size(); i++) {
            int tabType = tabDatas.get(i).type;
            // Tabs are matched by type, not by object, so data from elsewhere with the same type
            // still marks its tab.
            tabViews.get(i).setImageResource(tabType == type
                    ? QkLifelineViewData.getActiveTrimmedImage(tabType)
                    : QkLifelineViewData.getInactiveTrimmedImage(tabType));
        }
    }

    /**
     * A free use of the shown lifeline replaces its price.
     */
    public void updateFreeLifelineGUI(Game game) {
        // No lifeline shown yet, so there is no price to change.
        if (current == null) {
            return;
        }
        ArrayList<Integer> free = game.getMyFreeLifelines();
        int type = current.type;
        // A positive count shows the free text, e.g. an entry of 2 gives the free string with 2.
        // An entry of 0 or -1, a missing entry or a null list falls back to the cost.
        if (free != null && type < free.size() && free.get(type) > 0) {
            costText.setText(getContext().getString(R.string.lifeline_free_x, free.get(type)));
        } else {
            costText.setText(getContext().getString(R.string.lifeline_cost_x, current.getCost()));
        }
    }

    /**
     * Counts the balance down to what is left after paying, then has the lifeline applied.
     */
    public void doCoinRazzle(long coinsPre, long coinsPost) {
        // Captured now so the lifeline that was paid for is the one applied, even if another tab
        // is chosen during the count.
        final QkLifelineViewData used = current;
        lifelineBankView.doCoinRazzle(COIN_RAZZLE_TIME, coinsPre, coinsPost);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the listener when the delay ends, so after clearView nothing is applied.
                if (listener != null) {
                    listener.lifelineConfirmUse(used);
                }
            }
        }, COIN_RAZZLE_TIME);
    }

    /**
     * Pops the "free" price, then has the lifeline applied.
     */
    public void doFreeRazzle() {
        // Same capture as in doCoinRazzle.
        final QkLifelineViewData used = current;
        ScaleAnimation pop = new ScaleAnimation(1f, 1.4f, 1f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Two passes of 300 ms, up to 1.4 times and back, so the pop ends as the 600 ms delay
        // fires.
        pop.setDuration(FREE_RAZZLE_TIME / 2);
        pop.setRepeatMode(Animation.REVERSE);
        pop.setRepeatCount(1);
        costText.startAnimation(pop);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is checked again when the delay ends.
                if (listener != null) {
                    listener.lifelineConfirmUse(used);
                }
            }
        }, FREE_RAZZLE_TIME);
    }

    public void clearView() {
        // Removes both razzle delays before their lifelineConfirmUse can fire; with the listener
        // gone, the buttons and tabs go silent too.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    /**
     * Types 1 to 3 map to their own text; any other type gets the fourth.
     */
    private static int getDescriptionRes(int type) {
        switch (type) {
            case 1:
                return R.string.lifeline_desc_1;
            case 2:
                return R.string.lifeline_desc_2;
            case 3:
                return R.string.lifeline_desc_3;
            default:
                return R.string.lifeline_desc_4;
        }
    }
}
