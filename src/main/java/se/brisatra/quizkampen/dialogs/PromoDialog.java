/*
 * Builds a promotion popup from a JSON object: a background image loaded by Picasso, with an
 * action button laid over its lower part that opens the promotion's URL. The body view is created
 * once in the constructor and reused by each showPopup call. Each call wraps the body in a new
 * CustomDialog and logs a "promo_shown" event. Callers can poll isReady, which turns true once the
 * image has loaded, or at once for forceful promos.
 */
package se.brisatra.quizkampen.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.BigQueryEventsHelper;
import se.brisatra.quizkampen.helpers.bigquery.BigQueryLoggerDelegateProvider;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class PromoDialog {

    public static final String KEY_FULLSCREEN_PROMOS = "fullscreen_promos";

    /**
     * Height of the image and of the body as a multiple of their width.
     */
    private static final float BACKGROUND_IMAGE_HEIGHT_RATIO = 1.5f;
    private String mImageUrl;
    private String mActionText;
    private Context mContext;
    private String mActionUrl;
    private String mTitle;
    private boolean isForceful;
    private String mDescription;
    private int mCountdown;
    private long mPromoId;
    private RelativeLayout dialogBody;
    private boolean isBackgroundImageLoaded = false;

    /**
     * Missing keys take the org.json opt defaults instead of throwing. The body view is built
     * here, so the context must already supply the window service.
     */
    public PromoDialog(Context context, JSONObject obj) {
        mContext = context;
        mActionText = obj.optString("action_text");
        mTitle = obj.optString("title");
        mDescription = obj.optString("description");
        mPromoId = obj.optLong("promo_id");
        mCountdown = obj.optInt("countdown");
        isForceful = obj.optBoolean("is_forceful");
        mActionUrl = obj.optString("action_url");
        mImageUrl = obj.optString("image_background_url");
        dialogBody = createBodyView();
    }

    public long getPromoId() {
        return mPromoId;
    }

    public String getActionUrl() {
        return mActionUrl;
    }

    /**
     * Forceful promos count as ready without the image. Others become ready only after Picasso
     * reports success, so a failed load leaves them never ready.
     */
    public boolean isReady() {
        return isForceful || isBackgroundImageLoaded;
    }

    public void showPopup(Context context) {
        if (mContext != context) {
            this.mContext = context;
        }
        // A view can have only one parent, so the reused body is detached from the previous dialog
        // before it is added to a new one.
        if (dialogBody.getParent() != null) {
            ((ViewGroup) dialogBody.getParent()).removeView(dialogBody);
        }
        CustomDialog customDialog = new CustomDialog.Builder(mContext)
                .withTitle(mTitle)
                .setShowClose(!isForceful)
                .setCancelable(true)
                .withBody(dialogBody)
                .shouldSlideIn()
                .build();
        BigQueryEventsHelper.logEvent(BigQueryLoggerDelegateProvider.newLogger(mContext), "promo_shown", null, mActionUrl);
        // Non-forceful promos show a close control and run the countdown. Forceful ones hide the
        // close control and show without a countdown.
        if (!isForceful) {
            customDialog.showWithCountDown(mCountdown);
        } else {
            customDialog.show();
        }
    }

    private RelativeLayout createBodyView() {
        Point size = new Point();
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(size);
        // Width is 76% of the shorter screen side, capped at 850 px. A 1080x1920 screen gives 820,
        // so the button is 410 wide and the image 1230 tall. A 1440-wide screen gives 1094, which
        // the cap cuts to 850.
        int largest = (int) Math.min(Math.min(size.x, size.y) * 0.76f, 850.0f);
        int buttonWidth = largest / 2;
        RelativeLayout body = new RelativeLayout(mContext);
        ImageView backgroundImage = new ImageView(mContext);
        // The fixed id lets the button's ALIGN_BOTTOM rule refer to the image.
        backgroundImage.setId(22121);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(largest, (int) (largest * BACKGROUND_IMAGE_HEIGHT_RATIO));
        body.addView(backgroundImage, flp);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (mDescription != null) {
            backgroundImage.setContentDescription(mDescription);
        }
        ImageShrinkTitleButton2 actionButton = new ImageShrinkTitleButton2(mContext,
                mActionText,
                null,
                buttonWidth,
                R.drawable.green_button_selector,
                R.drawable.game_green_button_medium_down,
                false);
        actionButton.titleTextView.setText(mActionText);
        actionButton.addGreenStyle();
        actionButton.width = buttonWidth;
        // The text size limit is a sixth of the button width, 68 for a 410 button.
        actionButton.setMaxSizeOfText(buttonWidth / 6);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigQueryEventsHelper.logEvent(BigQueryLoggerDelegateProvider.newLogger(mContext), "promo_clicked", null, mActionUrl);
                Intent buttonAction = new Intent(Intent.ACTION_VIEW);
                buttonAction.setData(Uri.parse(mActionUrl));
                // Starting ACTION_VIEW throws when nothing can handle the URL. The exception is
                // swallowed, so such a click does nothing beyond the logged event.
                try {
                    mContext.startActivity(buttonAction);
                } catch (ActivityNotFoundException e) {
                    // No app can handle the action URL.
                }
            }
        });
        RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImage.getId());
        buttonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // A bottom margin of a fifth of the button width, 82 px in the 410 example, lifts the
        // button above the image's bottom edge.
        buttonLp.setMargins(0, 0, 0, buttonWidth / 5);
        Picasso.with(mContext)
                .load(mImageUrl)
                .fit()
                .into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Only this callback sets the flag that isReady reads for non-forceful
                        // promos.
                        isBackgroundImageLoaded = true;
                    }

                    @Override
                    public void onError() {
                    }
                });
        RelativeLayout.LayoutParams bodyLp = new RelativeLayout.LayoutParams(largest, (int) (largest * BACKGROUND_IMAGE_HEIGHT_RATIO));
        body.setLayoutParams(bodyLp);
        body.addView(actionButton, buttonLp);
        return body;
    }
}
