package se.brisatra.quizkampen.helpers.flurry;

/**
 * Hands out the one analytics delegate of the process. No analytics service is reachable here,
 * so the delegate writes the events to the log.
 */
public class FlurryDelegateProvider {

    private static AbstractFlurryDelegate sDelegate;

    public static synchronized AbstractFlurryDelegate getDelegate() {
        if (sDelegate == null) {
            sDelegate = new LogFlurryDelegate();
        }
        return sDelegate;
    }
}
