/*
 * Hands out a new BigQueryLoggerDelegate on each call, typed as its abstract base.
 */
package se.brisatra.quizkampen.helpers.bigquery;

import android.content.Context;

public class BigQueryLoggerDelegateProvider {
    public static AbstractBigQueryLoggerDelegate newLogger(Context context) {
        return new BigQueryLoggerDelegate(context);
    }
}
