package se.brisatra.quizkampen.act.settings;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

/**
 * The web search a reviewer opens from a crowd question (CqmRateActivity): the search page for
 * the words they picked ("query"), with the screenshot of the question card they came from
 * (CqmRateActivity.INTENT_SCREENSHOT, PNG bytes) above it. Tapping the screenshot hides or shows
 * it; back goes back through the search's pages first.
 */
public class CqmWebActivity extends QkBackgroundActivity {

    public static final String KEY_QUERY = "query";

    private WebView mWebView;
    private boolean mScreenshotCollapsed;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cqm_web);

        final ImageView screenshot = (ImageView) findViewById(R.id.cqm_web_screenshot);
        byte[] png = getIntent().getByteArrayExtra(CqmRateActivity.INTENT_SCREENSHOT);
        Bitmap bitmap = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bitmap != null) {
            screenshot.setImageBitmap(bitmap);
            screenshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picture shrinks to a strip when tapped and grows back on the next tap.
                    mScreenshotCollapsed = !mScreenshotCollapsed;
                    screenshot.setMaxHeight(mScreenshotCollapsed
                            ? getResources().getDimensionPixelSize(R.dimen.cqm_web_screenshot_collapsed) : Integer.MAX_VALUE);
                    screenshot.requestLayout();
                }
            });
        } else {
            screenshot.setVisibility(View.GONE);
        }

        mWebView = (WebView) findViewById(R.id.cqm_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());

        String query = getIntent().getStringExtra(KEY_QUERY);
        mWebView.loadUrl(getString(R.string.cqm_search_url) + Uri.encode(query == null ? "" : query.trim()));
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
