/*
 * Sets up the Amazon ad SDK and creates ad loader wrappers.
 */
package se.brisatra.quizkampen.bidding;

import android.content.Context;

public interface AmazonManager {

    void init(Context context, boolean testing);

    AdLoaderWrapper getAdLoader(Context context);
}
