package se.brisatra.quizkampen.act.gametable;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import se.brisatra.quizkampen.helpers.ImageCacheHelper;

/**
 * The game table's image corner: a picture fetched from the settings' corner image URL. A tap
 * opens the TV app when the action is "tvc", otherwise the corner's link.
 */
public class CornerButton extends FrameLayout implements View.OnClickListener {

    public static final String ACTION_TV_CORNER = "tvc";

    private final ImageView imageView;
    private CornerButtonListner cornerButtonListner;
    private String url;
    private String imageUrl;
    private String action;

    public CornerButton(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_END);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        addView(imageView, lp);
        setOnClickListener(this);
    }

    public void setCornerButtonListner(CornerButtonListner cornerButtonListner) {
        this.cornerButtonListner = cornerButtonListner;
    }

    /**
     * The image is fetched again only when its URL changed.
     */
    public void setCornerURL(String url, String imageUrl, String action) {
        this.url = url;
        this.action = action;
        if (imageUrl != null && !imageUrl.equals(this.imageUrl)) {
            this.imageUrl = imageUrl;
            ImageCacheHelper.getImageLoader(getContext()).displayImage(imageUrl, imageView);
        }
    }

    public String getCornerURL() {
        return url;
    }

    @Override
    public void onClick(View v) {
        if (cornerButtonListner == null) {
            return;
        }
        if (ACTION_TV_CORNER.equals(action)) {
            cornerButtonListner.onTvClick();
        } else {
            cornerButtonListner.onURLClick();
        }
    }
}
