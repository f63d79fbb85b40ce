/*
 * Builds the shared HTTP layer behind the game's API clients. The constructor gathers fixed header
 * values from the device and resources, then builds one OkHttp client and a Retrofit service bound
 * to the base URL returned by the subclass's generateBaseUrl. Every request passes through an
 * interceptor. It rebuilds the query string, then signs the URL, the client date and any decoded
 * hmac header with HMAC-SHA256 after scrambling the input. It also attaches device, locale,
 * screen-size, advertising, attribution and stored license headers. Cookies persist in a
 * SharedPreferences-backed store that subclasses may replace, and cookieInit chooses which
 * concrete singleton to create.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.licensing.LicenseFlaker;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit.Retrofit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.helpers.Base64Helper;
import se.brisatra.quizkampen.helpers.FbAttributionHelper;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Base64;
import se.brisatra.quizkampen.helpers.billing.Base64DecoderException;
import se.brisatra.quizkampen.helpers.deviceinfo.AbstractDeviceInfoHelper;
import se.brisatra.quizkampen.helpers.deviceinfo.DeviceInfoHelper;
import se.brisatra.quizkampen.models.FeoSize;

public abstract class QkAbstractApiClient {
    /**
     * Static and overwritten by every createRetrofit call, so the Gae subclass's generateBaseUrl
     * reads the previous client's URL here, or "" on the first construction.
     */
    public static String SERVER_URL = "";
    public static String SENDER_ID;
    /**
     * SimpleDateFormat is not thread-safe, so each OkHttp worker thread gets its own instance; it
     * formats in the device's default time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }
    };
    private static String sslString = null;

    private final String mStaticHeaderDeviceType;
    private final String mStaticHeaderDeviceInfo;
    private final IQkApiService mService;

    private String mUserAgent;
    private String mHmacSecret;
    private String mLocale;
    /**
     * Refreshed from DeviceInfoHelper at the start of every intercepted request, not only at
     * construction.
     */
    private String mAdvertisingId;
    private String mAttributionId;
    private String mLicenseData;
    private String mLicenseSignature;
    private OkHttpClient mClient;

    private boolean isDevelopmentServer;
    /**
     * Rewritten by addLvl before each request; decides whether the ld and ls headers are sent.
     */
    private boolean isPiggyBackLvl;
    private CookieStore mCookieStore;

    /**
     * Product 2 selects the enterprise client and any other product selects the GAE client; both
     * getInstance calls create the singleton on first use.
     */
    public static void cookieInit(@NonNull final Context context) {
        if (ProductHelper.getProduct(context) != 2) {
            QkGaeApiClient.getInstance(context);
        } else {
            QkEnterpriseApiClient.getInstance(context);
        }
    }

    // Recursively splits the string and swaps the halves on every even layer
    private static String scramble(String str, int num, int layer) {
        // The incremented layer is shared by both halves. For example, scramble("abcdef", 2, 0)
        // splits into "abc" and "def" at layer 1 (odd, kept in order). "abc" splits at layer 2
        // (even) into "a" and "bc", giving "bc" + "a" = "bca", and "def" likewise becomes "efd",
        // so the result is "bcaefd".
        layer++;
        StringBuilder stringBuilder = new StringBuilder();
        // With integer division, a string shorter than num is returned unchanged; num must be at
        // least 2, since with 1 part1 is the whole string and the recursion never shrinks it.
        int len = str.length() / num;

        if (len > 0) {
            String part1 = str.substring(0, len);
            String part2 = str.substring(len);

            if (layer % 2 == 0) {
                stringBuilder.append(scramble(part2, num, layer));
                stringBuilder.append(scramble(part1, num, layer));
            } else {
                stringBuilder.append(scramble(part1, num, layer));
                stringBuilder.append(scramble(part2, num, layer));
            }
        } else {
            stringBuilder.append(str);
        }

        return stringBuilder.toString();
    }

    /**
     * createRetrofit calls the subclass's generateBaseUrl before the subclass constructor body
     * runs; it also assigns mClient and mCookieStore, so those getters are usable only after this
     * constructor returns.
     */
    QkAbstractApiClient(@NonNull Context context) {
        mStaticHeaderDeviceType = getDeviceType(context);

        final AbstractDeviceInfoHelper deviceInfoHelper = DeviceInfoHelper.getInstance(context);
        mStaticHeaderDeviceInfo = deviceInfoHelper.getDeviceName();
        mUserAgent = generateUserAgent(context);
        mHmacSecret = context.getString(R.string.hmac_secret);
        Locale locale = context.getResources().getConfiguration().locale;
        // A locale such as en_US becomes "en-US" here and later "en-us" in Accept-Language.
        mLocale = locale.toString().replace("_", "-");

        final Retrofit retrofit = createRetrofit(context);
        mService = retrofit.create(IQkApiService.class);

        isPiggyBackLvl = false;

        mAttributionId = FbAttributionHelper.getAttributionId(context.getContentResolver());

        initSenderId(context);
    }

    abstract IQkApiService getService(@NonNull Context context);

    IQkApiService getService() {
        return mService;
    }

    CookieStore setCookieStore(CookieStore store) {
        mCookieStore = store;
        return mCookieStore;
    }

    CookieStore getCookieStore() {
        return mCookieStore;
    }

    OkHttpClient getHttpClient() {
        return mClient;
    }

    private String createHmac(String authBase) {
        // Every character outside the listed set is removed before signing, so the server must
        // apply the same filter to reproduce the digest.
        final String inputBase = authBase.replaceAll("[^-abefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPRSTUXYZ012346789 ,.()]", "");
        final SecretKeySpec signingKey = new SecretKeySpec(mHmacSecret.getBytes(), "HmacSHA256");
        String digest = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            String some = inputBase;
            // The three scramble passes run in this order (2, then 3, then 5); changing the order
            // or the values changes every signature.
            int[] things = {2, 3, 5};

            for (int thing : things) {
                some = scramble(some, thing, 0);
            }

            digest = Base64Helper.encodeToString(mac.doFinal(some.getBytes()), 2);

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Crashlytics.logException(e);
            Log.e(QkAbstractApiClient.class.getName(), e.getClass().getName(), e);
        }

        // Stays null if the MAC algorithm or key cannot be initialised; the error is only logged
        // and reported.
        return digest;
    }

    /**
     * SENDER_ID is static and reset on every construction, with a separate value for Sweden or
     * Norway.
     */
    private void initSenderId(@NonNull Context context) {
        SENDER_ID = "YOUR_GCM_SENDER_ID";
        if (QkHelper.isSwedenOrNorway(context)) {
            SENDER_ID = "YOUR_GCM_SENDER_ID_SE_NO";
        }
    }

    private Retrofit createRetrofit(@NonNull final Context context) {
        final Retrofit.Builder builder = new Retrofit.Builder();
        mClient = new OkHttpClient();

        // generateBaseUrl may set isDevelopmentServer, so it runs before the isDevelopmentServer
        // check below.
        SERVER_URL = generateBaseUrl(context);
        builder.baseUrl(SERVER_URL);

        // setCookieStore can later replace this store, as the GAE client's cookie import does.
        mCookieStore = new SharedPreferencesCookieStore(context);
        final CookieManager cookieManager = new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL);
        mClient.setCookieHandler(cookieManager);
        // With redirects disabled, 3xx responses are returned to the caller instead of being
        // followed.
        mClient.setFollowRedirects(false);
        mClient.setFollowSslRedirects(false);
        mClient.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        mClient.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);

        if (!isDevelopmentServer()) {
        }

        mClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                mAdvertisingId = DeviceInfoHelper.getInstance(context).getId();
                final Request request = chain.request();
                final String requestAuth = request.header("hmac");
                String decodedAuth;

                // A missing hmac header signs as empty; a header that is not valid Base64 is
                // signed as its raw text.
                if (TextUtils.isEmpty(requestAuth)) {
                    decodedAuth = "";
                } else {
                    try {
                        decodedAuth = new String(Base64.decode(requestAuth));
                    } catch (Base64DecoderException e) {
                        decodedAuth = requestAuth;
                        Log.e(getClass().getCanonicalName(), "Failed to Base64 decode", e);
                    }
                }

                final String requestUrl = request.urlString();
                // Only the text between the first and second '?' is treated as the query string.
                final String[] requestUrlSplit = requestUrl.split("\\?");
                String url = requestUrlSplit[0];

                if (requestUrlSplit.length > 1) {
                    final String reqParams = requestUrlSplit[1];
                    final StringBuilder paramStringBuilder = new StringBuilder("?");
                    final String[] params = reqParams.split("&");

                    for (int i = 0; i < params.length; i++) {
                        // Each value is URL-encoded with commas restored, so "ids=1,2" stays
                        // "ids=1,2", "q=a b" becomes "q=a+b", and a bare "flag" becomes "flag=".
                        final String[] getTopSplit = params[i].split("=");
                        paramStringBuilder.append(getTopSplit[0]).append("=");
                        // Only the text between the first and second '=' is kept as the value.
                        String topAsString = getTopSplit.length > 1 ? URLEncoder.encode(getTopSplit[1]) : "";
                        topAsString = topAsString.replaceAll("%2C", ",");
                        paramStringBuilder.append(topAsString);

                        if (i + 1 < params.length) {
                            paramStringBuilder.append("&");
                        }
                    }

                    url += paramStringBuilder.toString();
                }

                if (TextUtils.isEmpty(decodedAuth)) {
                    decodedAuth = "";
                }

                final String dateNow = getFormattedNow();
                // The same dateNow string is sent in the clientdate header, so the server can
                // rebuild this exact base and compare digests.
                final String authBase = url + dateNow + decodedAuth;

                final String auth = createHmac(authBase);

                final Request.Builder requestBuilder = request.newBuilder();
                requestBuilder.header("User-Agent", mUserAgent);
                requestBuilder.header("dt", mStaticHeaderDeviceType);
                requestBuilder.header("device-info", mStaticHeaderDeviceInfo);
                requestBuilder.header("clientdate", dateNow);
                // For locale "en-US" this sends "en-us;q=1, en;q=0.9".
                requestBuilder.header("Accept-Language", mLocale.toLowerCase(Locale.ENGLISH) + ";q=1, en;q=0.9");
                // Replaces whatever the caller put in hmac with the computed digest.
                requestBuilder.header("hmac", auth);
                requestBuilder.removeHeader("authorization");

                final FeoSize size = FeoScreenSizeHelper.getSize();
                String width = null;
                String height = null;

                // The w and h headers are sent only when the screen-size helper reports a
                // non-empty size.
                if (!size.isEmptySize()) {
                    width = String.valueOf(size.getWidth());
                    height = String.valueOf(size.getHeight());
                }

                if (!TextUtils.isEmpty(mAdvertisingId)) {
                    requestBuilder.header("android-id", mAdvertisingId);
                }

                if (!TextUtils.isEmpty(mAttributionId)) {
                    requestBuilder.header("attrib-id", mAttributionId);
                }

                if (!TextUtils.isEmpty(width)) {
                    requestBuilder.header("w", width);
                }

                if (!TextUtils.isEmpty(height)) {
                    requestBuilder.header("h", height);
                }

                // License data is re-read from preferences on every request, so a license stored
                // mid-session is attached from the next call on.
                addLvl(context);

                if (isPiggyBackLvl) {
                    requestBuilder.header("ld", mLicenseData);
                    requestBuilder.header("ls", mLicenseSignature);
                }

                final Request finalRequest = requestBuilder.build();
                return chain.proceed(finalRequest);
            }
        });

        // Retrofit tries converter factories in the order they are added, so the JSON converter is
        // consulted before the raw-string one.
        builder.addConverterFactory(PureJsonConverterFactory.create());
        builder.addConverterFactory(RawStringConverterFactory.create());
        builder.client(mClient);

        return builder.build();
    }

    private String getFormattedNow() {
        return dateFormatter.get().format(new Date());
    }

    private static InputStream getCertInputStream(Context context) throws IOException {
        return context.getAssets().open("ts.bks");
    }

    /**
     * Builds three letters: "a", then "z" for an Amazon install or "p" otherwise, then "p" for
     * premium or product 2 or "l" otherwise; a non-premium Amazon install gives "azl".
     */
    private String getDeviceType(Context context) {
        final StringBuilder builder = new StringBuilder("a");

        if (QkHelper.isInstalledByAmazon(context)) {
            builder.append("z");
        } else {
            builder.append("p");
        }

        if (QkSettingsHelper.isPremiumApp(context) || ProductHelper.getProduct(context) == 2) {
            builder.append("p");
        } else {
            builder.append("l");
        }

        return builder.toString();
    }

    private static String getSSLString() {
        if (TextUtils.isEmpty(sslString)) {
            sslString = "KEYSTORE_PASSWORD";
        }
        return sslString;
    }

    private static String generateUserAgent(Context context) {
        final String prefix = context.getString(R.string.user_agent_prefix);
        final StringBuilder builder = new StringBuilder(prefix);
        builder.append(" gzip ");
        try {
            final String packageName = context.getPackageName();
            final String version;

            if (QkHelper.isInstalledByAmazon(context)) {
                builder.append("Z");
            }

            // Removes every word-and-hyphen prefix, so a versionName of "beta-2.1" becomes "2.1".
            version = context.getPackageManager()
                    .getPackageInfo(packageName, 0)
                    .versionName
                    .replaceAll("\\w+-", "");

            builder.append(" ").append(version);
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback is appended with no leading space, after the "Z" if that was already
            // added.
            builder.append("0.9.9");
        }

        return builder.toString();
    }

    /**
     * Both stored values, "input" and "result", must be present; if either is missing, the license
     * headers are switched off for this request.
     */
    private void addLvl(@NonNull Context context) {
        final PreferenceObfuscator po = LicenseFlaker.po(context);
        final String licenseData = po.getString("input", null);
        final String licenseSignature = po.getString("result", null);

        if (licenseData == null || licenseSignature == null) {
            isPiggyBackLvl = false;
            return;
        }

        setLicense(licenseData, licenseSignature);
        isPiggyBackLvl = true;
    }

    private void setLicense(String licenseData, String licenseSignature) {
        mLicenseData = licenseData;
        mLicenseSignature = licenseSignature;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isDevelopmentServer() {
        return isDevelopmentServer;
    }

    /**
     * Set by the subclass's generateBaseUrl while the base URL is being chosen.
     */
    void setIsDevelopmentServer(boolean isDevelopmentServer) {
        this.isDevelopmentServer = isDevelopmentServer;
    }

    /**
     * Called once per construction from createRetrofit, before subclass fields are initialised;
     * the result becomes both SERVER_URL and the Retrofit base URL.
     */
    @NonNull
    public abstract String generateBaseUrl(@NonNull Context context);
}
