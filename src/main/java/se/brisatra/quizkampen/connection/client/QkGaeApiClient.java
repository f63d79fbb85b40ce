/*
 * Supplies the standard-server API client as a process-wide singleton and chooses its base URL,
 * preferring a server named in the stored auth cookie over the configured resource URL. Callers
 * can rebuild the client and its service wrapper, clear cookies, or import cookies from a
 * content-resolver store whose domain is rewritten to the current host.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.connection.cookie.SingleUriContentResolverCookieStore;

public final class QkGaeApiClient extends QkAbstractApiClient {
    /**
     * Volatile so the unlocked first read in getInstance sees a fully constructed client.
     */
    private static volatile QkGaeApiClient mInstance = null;
    private static final Object LOCK = new Object();

    private QkGaeApiClient(@NonNull Context context) {
        super(context);
    }

    @Override
    @Contract("null -> null")
    IQkApiService getService(@Nullable Context context) {
        // Returns the singleton's service rather than this instance's, and null for a null
        // context.
        return null == context ? null : getInstance(context).getService();
    }

    @Contract("!null -> !null")
    public static QkGaeApiClient getInstance(@Nullable Context context) {
        // With no instance yet and a null context, the result is null and nothing is created.
        QkGaeApiClient ret = mInstance;

        if (null == ret) {
            synchronized (LOCK) {
                ret = mInstance;

                if (null == ret) {
                    if (null == context) {
                        ret = null;
                    } else {
                        ret = new QkGaeApiClient(context);
                        mInstance = ret;
                    }
                }
            }
        }

        return ret;
    }

    @NonNull
    @Override
    public String generateBaseUrl(@NonNull Context context) {
        final CookieStore cookieStore = new SharedPreferencesCookieStore(context);
        String baseURL;

        // Prefer the server stored in the auth cookie when it differs from the current one
        if (!cookieStore.getCookies().isEmpty()
                && !QkAbstractApiClient.SERVER_URL.contains(cookieStore.getCookies().get(0).getDomain())) {
            // On first construction SERVER_URL is "", so any stored cookie with a non-empty domain
            // leads here.
            baseURL = ((SharedPreferencesCookieStore) cookieStore).getUrlFromAuthCookie();

            // URLs containing "apihost" or "legacy-ru.example" fall through to the configured
            // resource URL.
            if (baseURL != null && !baseURL.contains("apihost")) {
                if (baseURL.contains(":8080") || baseURL.contains("appspot") || baseURL.contains("playground")) {
                    setIsDevelopmentServer(true);
                }

                if (!baseURL.contains("legacy-ru.example")) {
                    // A cookie-derived URL is returned as stored, without the trailing-slash step
                    // below.
                    return baseURL;
                }
            }
        }

        baseURL = context.getString(R.string.quiz_server_url);

        if (baseURL.contains(":8080") || baseURL.contains("appspot") || baseURL.contains("playground")) {
            setIsDevelopmentServer(true);
        }

        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }

        return baseURL;
    }

    public static void resetClient(@NonNull Context context) {
        // The old client is dropped before the wrapper's service is invalidated, so the next
        // getInstance builds a fresh client with a new cookie store and base URL.
        invalidateClient();
        QkApiWrapper.invalidateService(QkGaeApiWrapper.getInstance(context));
        getInstance(context);
    }

    public static void invalidateClient() {
        mInstance = null;
    }

    public void clearCookies() {
        final CookieStore cookieStore = getCookieStore();

        if (cookieStore != null) {
            cookieStore.removeAll();
        }
    }

    public void loadCookiesWithContentResolver(Context context) {
        final CookieStore newCookieStore = new SharedPreferencesCookieStore(context);

        final SingleUriContentResolverCookieStore contentResolverCookieStore = new SingleUriContentResolverCookieStore(context);
        contentResolverCookieStore.initialize();

        final List<HttpCookie> contentResolverCookies = contentResolverCookieStore.getCookies();
        String newDomain;

        try {
            // If the base URL does not parse, the method logs the error and imports nothing.
            newDomain = new URI(generateBaseUrl(context)).getHost();
        } catch (URISyntaxException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            return;
        }

        for (HttpCookie x : contentResolverCookies) {
            HttpCookie urlModifiedCookie = (HttpCookie) x.clone();
            // Clones are given the current host's domain so the existing cookies apply to this
            // server.
            urlModifiedCookie.setDomain(newDomain);
            newCookieStore.add(URI.create(newDomain), urlModifiedCookie);
        }

        // The new store is installed only when cookies were found; cookieInit then returns the
        // existing singleton unless it has been invalidated.
        if (!contentResolverCookies.isEmpty()) {
            final CookieManager cookieManager = new CookieManager(setCookieStore(newCookieStore), CookiePolicy.ACCEPT_ALL);
            getHttpClient().setCookieHandler(cookieManager);
            cookieInit(context);
        }
    }
}
