package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

/**
 * The company set-up of an enterprise build (product 2): the company's token, added to the
 * links the app opens, and its logo. Both are kept in the enterprise preferences file.
 */
public class QkEnterpriseConfigurationHelper {

    private static final String PREFERENCE_FILE_NAME_ENTERPRISE = "ENTERPRISE_PREFERENCES";
    private static final String KEY_COMPANY_TOKEN = "COMPANY_TOKEN";
    private static final String KEY_COMPANY_LOGO_URL = "COMPANY_LOGO_URL";
    private static final String URL_TOKEN_PARAMETER = "token";

    private static QkEnterpriseConfigurationHelper sInstance;

    private final SharedPreferences mPrefs;

    private QkEnterpriseConfigurationHelper(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFERENCE_FILE_NAME_ENTERPRISE, Context.MODE_PRIVATE);
    }

    public static synchronized QkEnterpriseConfigurationHelper getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new QkEnterpriseConfigurationHelper(context);
        }
        return sInstance;
    }

    /**
     * The url with the company token as the "token" query parameter; unchanged without a token.
     */
    public String tokenizeUrl(String url) {
        String token = mPrefs.getString(KEY_COMPANY_TOKEN, null);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) return url;
        return Uri.parse(url).buildUpon().appendQueryParameter(URL_TOKEN_PARAMETER, token).build().toString();
    }

    /**
     * Shows the company logo, or the app icon when the company has none. forceReload drops a
     * cached copy first.
     */
    public void loadCompanyLogo(@NonNull Context context, @NonNull ImageView imageView, boolean forceReload) {
        String logoUrl = mPrefs.getString(KEY_COMPANY_LOGO_URL, null);
        if (TextUtils.isEmpty(logoUrl)) {
            imageView.setImageResource(R.drawable.icon);
            return;
        }
        if (forceReload) {
            ImageCacheHelper.removeImageFromCache(logoUrl, context);
        }
        ImageCacheHelper.getImageLoader(context).displayImage(logoUrl, imageView);
    }
}
