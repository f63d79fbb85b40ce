/*
 * Registers the app key from the amazon_app_id string resource, switches SDK logging and test mode
 * on or off together with the testing flag, and returns a new AdLoaderWrapperImpl on every
 * getAdLoader call.
 */
package se.brisatra.quizkampen.bidding;

import android.content.Context;

import com.amazon.device.ads.AdRegistration;

import se.brisatra.quizkampen.base.R;

public class AmazonManagerImpl implements AmazonManager {

    @Override
    public void init(Context context, boolean testing) {
        AdRegistration.setAppKey(context.getString(R.string.amazon_app_id));
        AdRegistration.enableLogging(testing);
        AdRegistration.enableTesting(testing);
    }

    @Override
    public AdLoaderWrapper getAdLoader(Context context) {
        return new AdLoaderWrapperImpl(context);
    }
}
