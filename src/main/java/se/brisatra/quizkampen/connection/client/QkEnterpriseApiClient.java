/*
 * Keeps one lazily created client per process for the enterprise product, always aimed at the
 * server URL from resources. The first getInstance call with a non-null context creates the
 * instance; later calls return that same instance and ignore their context.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;

/**
 * Singleton client for the enterprise product (product 2); the twin of QkGaeApiClient, always
 * on the configured server.
 */
public final class QkEnterpriseApiClient extends QkAbstractApiClient {
    /**
     * volatile lets the unsynchronized first read in getInstance see a fully built instance that
     * another thread published.
     */
    private static volatile QkEnterpriseApiClient mInstance = null;
    private static final Object LOCK = new Object();

    private QkEnterpriseApiClient(@NonNull Context context) {
        super(context);
    }

    @Override
    @Contract("null -> null")
    IQkApiService getService(@Nullable Context context) {
        // A null context yields null without touching the singleton; otherwise the call goes
        // through the singleton, so every caller gets the same service.
        return null == context ? null : getInstance(context).getService();
    }

    @Contract("!null -> !null")
    public static QkEnterpriseApiClient getInstance(@Nullable Context context) {
        QkEnterpriseApiClient ret = mInstance;

        // Double-checked locking: the lock is taken only while no instance exists, and the field
        // is read again inside it so two racing threads cannot both construct one.
        if (null == ret) {
            synchronized (LOCK) {
                ret = mInstance;
                // getInstance(null) before any instance exists returns null and creates nothing.
                if (null == ret && null != context) {
                    ret = new QkEnterpriseApiClient(context);
                    mInstance = ret;
                }
            }
        }

        return ret;
    }

    @NonNull
    @Override
    public String generateBaseUrl(@NonNull Context context) {
        String baseURL = context.getString(R.string.quiz_server_url);
        // Retrofit resolves endpoint paths against the base URL, so a trailing slash is needed to
        // keep the last segment; for example ".../api" becomes ".../api/".
        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        return baseURL;
    }
}
