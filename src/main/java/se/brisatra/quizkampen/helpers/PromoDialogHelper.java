package se.brisatra.quizkampen.helpers;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.dialogs.PromoDialog;

/**
 * Singleton class that keeps track of Promotion dialogs.
 */
public class PromoDialogHelper {

    private static PromoDialogHelper INSTANCE = null;

    private ArrayList<PromoDialog> promoDialogs = new ArrayList<>();

    private PromoDialogHelper() {
    }

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static PromoDialogHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PromoDialogHelper();
        }

        return INSTANCE;
    }

    /**
     * Parses the "fullscreen_promos" array of a JSON object and creates
     * PromoDialog objects from its entries.
     */
    public void promoDialogsFromJson(Context context, JSONObject jsonObj) {

        // A missing or empty array adds nothing.
        JSONArray promoJSONItems = jsonObj.optJSONArray("fullscreen_promos");

        if (promoJSONItems != null && promoJSONItems.length() > 0) {

            for (int i = 0; i < promoJSONItems.length(); i++) {

                // A non-object entry yields null from optJSONObject, which is passed to
                // PromoDialog unchanged.
                PromoDialog dialogToAdd = new PromoDialog(context, promoJSONItems.optJSONObject(i));

                addPromoDialog(dialogToAdd);
            }
        }

    }

    /**
     * Adds a promotion Dialog if the same promotion id isn't already
     * added.
     *
     * @param dialog a promotion dialog to add.
     */
    private void addPromoDialog(PromoDialog dialog) {

        // The first dialog with a given id wins. The list is never cleared, so later JSON cannot
        // replace an existing promo.
        for (PromoDialog promoDialog : promoDialogs) {
            if (promoDialog.getPromoId() == dialog.getPromoId()) return;
        }

        promoDialogs.add(dialog);
    }

    /**
     * Returns the promotion dialog corresponding to the promotion id specified,
     * or null if there is none.
     */
    public PromoDialog getPromoDialogById(long id) {
        for (PromoDialog promoDialog : promoDialogs) {
            if (promoDialog.getPromoId() == id) {
                return promoDialog;
            }
        }

        return null;
    }

    /**
     * Tries to show a promotion dialog with that id found in root json body.
     */
    public void showPromoDialog(Context context, JSONObject jsonObject) {

        // Without this key nothing is shown. A non-numeric value reads as 0 and only matches a
        // promo whose id is 0.
        if (jsonObject.has("trigger_fullscreen_promo")) {

            PromoDialog promoDialog = getPromoDialogById(jsonObject.optLong("trigger_fullscreen_promo"));

            if (promoDialog != null) {
                promoDialog.showPopup(context);
            }
        }
    }


}
