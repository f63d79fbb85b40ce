package se.brisatra.quizkampen.act.base;

import android.app.Application;

import se.brisatra.quizkampen.bidding.BidProviderFactory;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegate;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * The app's Application: process-wide set-up, done once before any screen, service or
 * notification runs.
 */
public class MainApplication extends Application {

    private static MainApplication sApp;

    /**
     * The running application; set first thing in onCreate.
     */
    public static MainApplication getApp() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;

        // Sent with every request, so measured before any request can be made.
        FeoScreenSizeHelper.init(this);
        ImageCacheHelper.initCache(this);
        // Loads the sounds now so the first press plays at once.
        SoundHandler.getInstance(this);

        FacebookLoggerDelegate.activateApp(this);

        // Header bidding for the banner and interstitial ad units.
        BidProviderFactory.getInstance().getAppnexusManager().initPriceCheck(this);
    }
}
