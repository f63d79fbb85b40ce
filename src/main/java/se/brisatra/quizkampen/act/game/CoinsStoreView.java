/*
 * Builds a coins store inside the lifeline popup: the popup starts hidden, gets the store title,
 * and passes clicks on its close button to a CoinsStoreListener. The constructor sizes rows and
 * the buy button from the popup title height. It puts a vertical list inside a scroll view whose
 * background has square top corners and rounded bottom corners. updateCoinsBundleGUI then adds one
 * inflated row for each coin bundle that has both billing details and settings data. Each row's
 * buy button reports that row's QkCoinsData to the listener through one shared click listener.
 * Rows read their sizes from initCoinsBundleGUI, so it must run before any row is built.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.billing.SkuDetails;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CoinsStoreView extends LifelinePopupAndCoinsView {
    private LinearLayout   coinsList;
    private int            rowHeight;
    private int            rowWidth;
    private int            buyHeight;
    private int            buyWidth;
    private int            bottomPadding;
    /**
     * Gets both close and package clicks; it is called only from click handlers, not during
     * construction.
     */
    private final CoinsStoreListener coinsStoreListener;

    public interface CoinsStoreListener {
        void coinsStoreCloseClicked  ();
        void coinsStorePackageClicked(QkCoinsData qkCoinsData);
    }

    public CoinsStoreView(Context context, int popupWidth, int screenHeight, CoinsStoreListener coinsStoreListener) {
        super(context, popupWidth);

        this.coinsStoreListener  = coinsStoreListener;

        initGUI();
        initCoinsBundleGUI(screenHeight);
    }

    public void initGUI() {
        // Starts hidden; nothing in this class makes the view itself visible.
        setVisibility(GONE);
        lifelinePopupView.setPopupTitle(getResources().getString(R.string.lifeline_store_title));
        lifelinePopupView.popupCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coinsStoreListener.coinsStoreCloseClicked();
            }
        });
    }

    public void initCoinsBundleGUI(int screenHeight) {
        ScrollView coinsGui     = new ScrollView(getContext());


        // Sizes come from the popup title height: with a title height of 100, rows are 135 tall,
        // the buy button is 100 tall and as wide as its drawable's aspect ratio gives, and the
        // bottom padding is 33 (the int part of 33.75).
        rowHeight       = (int)(lifelinePopupView.popupTitleHeight * 1.35f);
        rowWidth        = lifelinePopupView.popupWidth;
        buyHeight       = lifelinePopupView.popupTitleHeight;
        buyWidth        = (int) ((buyHeight) * FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_buy_button));
        bottomPadding   = (int) (rowHeight * 0.25f);

        int maxHeight      = (int) (screenHeight * 0.70f);
        int currentHeight  = rowHeight * 5 + bottomPadding; // 5 = number of coin packages.

        RelativeLayout.LayoutParams  layoutParamsGui    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsGui.width  = lifelinePopupView.popupWidth;
        layoutParamsGui.height = Math.min(maxHeight, currentHeight);


        // mutate gives this view its own drawable state, so the corner change does not reach other
        // drawables loaded from the same resource. The cast fails if the background is not a
        // GradientDrawable.
        GradientDrawable backgroundDrawable = (GradientDrawable) lifelinePopupView.popupBackground.mutate();
        // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the bottom corners are rounded, by 10 px.
        backgroundDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 10, 10, 10, 10});
        coinsGui.setBackgroundDrawable(backgroundDrawable);

        coinsList = new LinearLayout(getContext());
        coinsList.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coinsGui.addView(coinsList, linearLayoutParams);

        lifelinePopupView.addDescriptionView(coinsGui);
    }


    public void updateCoinsBundleGUI(QkIapHelper qkIapHelper, QkSettingsHelper qkSettingsHelper) {

        // One params object is shared by every row except the last, which gets its own below so
        // that its greater height does not spread to the others.
        LinearLayout.LayoutParams layoutParamsForBuy = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsForBuy.width  = rowWidth;
        layoutParamsForBuy.height = rowHeight;

        CoinsViewHolder lastCoinsViewHolder = null;

        // Rows follow the order of COINS_BUNDLE_SKUS and are appended to coinsList, which is not
        // cleared first.
        for (String sku : QkIapHelper.COINS_BUNDLE_SKUS) {

            // A bundle is skipped when the inventory is not loaded, has no details for the SKU, or
            // settings know no bundle for it, so the list may end up empty.
            if (qkIapHelper.iabInventory             == null)  continue;
            if (!qkIapHelper.iabInventory.hasDetails(sku))     continue;

            SkuDetails     skuDetails  = qkIapHelper.iabInventory.getSkuDetails(sku);
            QkCoinsData qkCoinsData = qkSettingsHelper.getCoinBundleDetails(sku);
            if (qkCoinsData == null)        continue;
            // Billing details are merged into the settings data before rendering, so a row shows
            // values from both sources.
            qkCoinsData.setData(skuDetails);

            CoinsViewHolder coinsViewHolder = new CoinsViewHolder(getContext());
            coinsViewHolder.render(qkCoinsData);
            coinsList.addView(coinsViewHolder, layoutParamsForBuy);

            lastCoinsViewHolder = coinsViewHolder;

        }


        // Nothing is resized when no bundle was added.
        if (lastCoinsViewHolder != null) {


            // The last item gets extra height, filled with bottom padding.
            LinearLayout.LayoutParams layoutParamsForLastItem = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsForLastItem.width  = rowWidth;
            // For example, rowHeight 135 and bottomPadding 33 give 168. The extra 33 is taken up
            // by bottom padding, so the row's content keeps its normal height.
            layoutParamsForLastItem.height = rowHeight + bottomPadding;

            ViewHelper.setPaddingCompat(lastCoinsViewHolder, 0, 0, 0, bottomPadding);
            lastCoinsViewHolder.setLayoutParams(layoutParamsForLastItem);

        }

    }

    /**
     * One store row, inflated from lifeline_store_item. The constructor sizes its parts from the
     * outer view's measurements, and render fills them from one QkCoinsData.
     */
    public class CoinsViewHolder extends RelativeLayout {

        private ImageView          image;
        private FeoAutoFitTextView2 coins;
        private FeoAutoFitTextView2 cost;
        private RelativeLayout     buy;
        private RelativeLayout     banner;
        private FeoAutoFitTextView2 bannerText;

        private QkCoinsData qkCoinsData;

        public CoinsViewHolder(Context context) {
            super(context);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            inflater.inflate(R.layout.lifeline_store_item, this, true);

            image     = (ImageView)    findViewById(R.id.imageCoins);
            coins     = (FeoAutoFitTextView2)    findViewById(R.id.coins);
            cost      = (FeoAutoFitTextView2)    findViewById(R.id.cost);
            buy       = (RelativeLayout) findViewById(R.id.buy);
            banner    = (RelativeLayout) findViewById(R.id.banner);
            bannerText= (FeoAutoFitTextView2)    findViewById(R.id.bannerText);


            // SIZE THAT WE USE:
            int coinsTextSize       = (int) (buyHeight * (4f/11f));
            coins             .setMaxSize(coinsTextSize);
            cost              .setMaxSize(coinsTextSize);
            coins             .setMaxLines(1);
            cost              .setMaxLines(1);
            bannerText        .setMaxLines(2);
            FeoGraphicsHelper            .addStoreCoinTextStyle(coins);
            FeoGraphicsHelper            .addStoreCoinTextStyle(cost);
            FeoGraphicsHelper            .addMiguelStyle1(bannerText);
            bannerText        .setTypeface(FeoGraphicsHelper.getBoldFont(context));
            coins             .setTypeface(FeoGraphicsHelper.getBoldFont(context));

            // SIZE THAT WE USE:
            RelativeLayout.LayoutParams buyLayoutParam = (RelativeLayout.LayoutParams) buy.getLayoutParams();

            buyLayoutParam.height = buyHeight;
            buyLayoutParam.width  = buyWidth;
            buy.setLayoutParams(buyLayoutParam);
            // SET SIZES DINAMYCALLY:

            float widthPercIm        = 0.32f;

            // COIN IMAGE:
            RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) image.getLayoutParams();
            // The image is one row tall and as wide as the coins_1 drawable's ratio gives. It
            // starts 32% of the row width from the left, e.g. 160 for a row 500 wide.
            imageLayoutParam.height  = rowHeight;
            imageLayoutParam.width   = (int) (imageLayoutParam.height * FeoGraphicsHelper.getAspectRatio(context, R.drawable.coins_1));
            float marginIm           = rowWidth * widthPercIm;
            ViewHelper.setMarginCompat(context, imageLayoutParam, (int) marginIm, 0, 0, 0);
            image.setLayoutParams     (imageLayoutParam);

            // BG BANNER: // should do before setting padding in banner.
            RelativeLayout.LayoutParams bgLayoutParam = (RelativeLayout.LayoutParams) banner.getLayoutParams();
            bgLayoutParam.height     = buyHeight;
            bgLayoutParam.width      = (int) (bgLayoutParam.height * FeoGraphicsHelper.getAspectRatio(context, R.drawable.ribbon));
            // The banner's left edge sits at the image's horizontal centre: half the image width
            // plus the image margin, e.g. 60 + 160 = 220.
            int marginBg             = (int) (imageLayoutParam.width / 2f + marginIm);
            ViewHelper.setMarginCompat(context, bgLayoutParam, marginBg, 0, 0, 0);
            banner.setLayoutParams    (bgLayoutParam);

            // COINS TEXT:
            RelativeLayout.LayoutParams coinsLayoutParam = (RelativeLayout.LayoutParams) coins.getLayoutParams();
            coinsLayoutParam.height  = buyHeight;
            // The coins text takes a fixed share of the buy button width, with 10% of that share
            // as padding on each side.
            coinsLayoutParam.width   = (int) (buyWidth * 0.23041475f);
            coins.setLayoutParams     (coinsLayoutParam);
            coins.setGravity          (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            int paddingCoins         = (int) (coinsLayoutParam.width * 0.1f);
            ViewHelper.setPaddingCompat(coins, paddingCoins, 0, paddingCoins, 0);

            // COST TEXT:
            RelativeLayout.LayoutParams costLayoutParam = (RelativeLayout.LayoutParams) cost.getLayoutParams();
            costLayoutParam.height   = buyHeight;
            // The cost text takes a larger fixed share of the buy width and is padded the same
            // way.
            costLayoutParam.width    = (int) (buyWidth * 0.44930875f);
            cost.setLayoutParams      (costLayoutParam);
            cost.setGravity           (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            int paddingCost          = (int) (costLayoutParam.width * 0.1f);
            ViewHelper.setPaddingCompat(cost, paddingCost, 0, paddingCost, 0);

            // BANNER TEXT:
            com.nineoldandroids.view.ViewHelper.setRotation   (bannerText, -58);

            // Banner padding is a fixed fraction of the banner's own height and width, read from
            // the params set above. It narrows the area that the rotated text fits in.
            int paddingHeight        = (int) (bgLayoutParam.height * 0.23913044f);
            int paddingWidth         = (int) (bgLayoutParam.width  * 0.22f);
            ViewHelper.setPaddingCompat(banner, paddingWidth, paddingHeight, paddingWidth, paddingHeight);

        }

        private void render(QkCoinsData qkCoinsData) {

            // Kept for the buy click listener, which reads it back from the row.
            this.qkCoinsData = qkCoinsData;

            coins.setText(qkCoinsData.coinsStr);
            cost.setText(qkCoinsData.cost);

            int imageRes;
            // Each of the five known SKUs maps to its own picture; any other SKU falls back to the
            // coins_5 picture.
            if (qkCoinsData.sku.equals("coins_bundle_1")) {
                imageRes = R.drawable.coins_1;
            } else if (qkCoinsData.sku.equals("coins_bundle_2")) {
                imageRes = R.drawable.coins_2;
            } else if (qkCoinsData.sku.equals("coins_bundle_3")) {
                imageRes = R.drawable.coins_3;
            } else if (qkCoinsData.sku.equals("coins_bundle_4")) {
                imageRes = R.drawable.coins_4;
            } else if (qkCoinsData.sku.equals("coins_bundle_5")) {
                imageRes = R.drawable.coins_5;
            } else {
                imageRes = R.drawable.coins_5;
            }

            // A null or empty banner text hides the ribbon. Otherwise the ribbon is tinted with
            // bannerColor, and Color.parseColor throws IllegalArgumentException if it cannot parse
            // that value.
            if (qkCoinsData.bannerText == null || qkCoinsData.bannerText.isEmpty()) {
                banner.setVisibility(GONE);
            } else {
                banner    .setVisibility(VISIBLE);
                bannerText.setText(qkCoinsData.bannerText);
                banner    .setBackgroundDrawable(FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.ribbon_alpha, R.drawable.ribbon, Color.parseColor(qkCoinsData.bannerColor)));
            }

            image.setImageResource(imageRes);

            // Every row shares the same listener, which tells rows apart through the view
            // hierarchy rather than through state kept per row.
            buy.setClickable(true);
            buy.setOnClickListener(onBuyClickListener);

        }


    }

    /**
     * Declared on the outer view so that all rows reuse one instance.
     */
    final View.OnClickListener onBuyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The buy button sits two levels below its CoinsViewHolder.
            CoinsViewHolder coinsView = (CoinsViewHolder) v.getParent().getParent();
            coinsStoreListener.coinsStorePackageClicked(coinsView.qkCoinsData);
        }
    };

}
