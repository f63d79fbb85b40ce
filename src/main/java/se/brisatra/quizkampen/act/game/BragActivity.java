package se.brisatra.quizkampen.act.game;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.FeoShareHelper;

/**
 * Shows the screenshot taken by the game screen and shares it. Mode 0 brags about a win against
 * the opponent named in the extras; mode 1 shares the picture with a plain text.
 */
public class BragActivity extends QkBackgroundActivity {

    public static final String KEY_BRAG_MODE = "KEY_BRAG_MODE";
    private static final String KEY_SCREENSHOT = "KEY_SCREENSHOT";
    private static final String KEY_OPPONENT = "opponent";

    @IntDef({BRAG_MODE_WIN, BRAG_MODE_SHARE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BragMode {
    }

    public static final int BRAG_MODE_WIN = 0;
    public static final int BRAG_MODE_SHARE = 1;

    private String screenshotPath;
    private String shareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        screenshotPath = intent.getStringExtra(KEY_SCREENSHOT);
        int mode = intent.getIntExtra(KEY_BRAG_MODE, BRAG_MODE_SHARE);
        String opponent = intent.getStringExtra(KEY_OPPONENT);
        if (mode == BRAG_MODE_WIN && opponent != null) {
            shareText = getString(R.string.brag_win_text, opponent);
        } else {
            shareText = getString(R.string.brag_share_text);
        }

        int padding = DpHelper.asIntPixels(16, this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setText(shareText);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(FeoGraphicsHelper.getBoldFont(this));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        FeoGraphicsHelper.addMiguelStyle1(text);
        root.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView screenshot = new ImageView(this);
        screenshot.setAdjustViewBounds(true);
        screenshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bitmap = screenshotPath == null ? null : BitmapFactory.decodeFile(screenshotPath);
        if (bitmap != null) {
            screenshot.setImageBitmap(bitmap);
        }
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        imageParams.setMargins(0, padding, 0, padding);
        root.addView(screenshot, imageParams);

        Button share = new Button(this);
        share.setText(R.string.brag_share_button);
        share.setBackgroundResource(R.drawable.green_button_selector);
        share.setTextColor(0xFFFFFFFF);
        share.setEnabled(screenshotPath != null && new File(screenshotPath).exists());
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        root.addView(share, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Offers every app that takes an image; the social apps FeoShareHelper knows come first, each
     * handed the picture through the brag FileProvider.
     */
    private void share() {
        try {
            File file = new File(screenshotPath);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".bragimageprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TEXT, shareText);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(send, getString(R.string.brag_share_button));
            if (FeoShareHelper.hasImageShareApp(this)) {
                List<LabeledIntent> intents = FeoShareHelper.getImageIntents(this, screenshotPath, shareText);
                for (LabeledIntent labeled : intents) {
                    labeled.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
            }
            startActivity(chooser);
            finish();
        } catch (IllegalArgumentException e) {
            Log.e(BragActivity.class.getName(), "share()", e);
        }
    }
}
