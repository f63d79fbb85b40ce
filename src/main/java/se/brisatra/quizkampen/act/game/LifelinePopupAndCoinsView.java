/*
 * Stacks a coin balance in the top-end corner with a popup of the given width below it. Subclasses
 * fill in and drive both through the public fields. Clipping is off so children can draw outside
 * their own bounds.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.RelativeLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.adapters.QkColorHelper;

/**
 * A lifeline popup with the player's coin balance above it, at the popup's end.
 */
public class LifelinePopupAndCoinsView extends RelativeLayout {

    /**
     * The popup's BELOW rule refers to the bank through this id, so the bank must carry it.
     */
    private static final int BANK_ID = 7101;

    public LifelinePopupView lifelinePopupView;
    public LifelineIngameBank lifelineBankView;

    public LifelinePopupAndCoinsView(Context context, int popupWidth) {
        super(context);
        setClipChildren(false);

        lifelineBankView = new LifelineIngameBank(context, popupWidth);
        lifelineBankView.setId(BANK_ID);
        LayoutParams bankParams = new LayoutParams(lifelineBankView.width, lifelineBankView.height);
        bankParams.addRule(ALIGN_PARENT_TOP);
        bankParams.addRule(ALIGN_PARENT_END);
        // Leaves a gap of a third of the bank's height under it, 13 px for a 40 px bank.
        bankParams.setMargins(0, 0, 0, lifelineBankView.height / 3);
        addView(lifelineBankView, bankParams);

        lifelinePopupView = new LifelinePopupView(context, popupWidth, QkColorHelper.colorFromResource(context, R.color.default_background));
        LayoutParams popupParams = new LayoutParams(popupWidth, LayoutParams.WRAP_CONTENT);
        // Below the bank, so the popup starts under the balance and the gap.
        popupParams.addRule(BELOW, BANK_ID);
        addView(lifelinePopupView, popupParams);
    }
}
