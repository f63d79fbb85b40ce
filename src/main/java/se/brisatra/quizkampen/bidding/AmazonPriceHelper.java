/*
 * Provides two fixed lookup tables from price-point key strings to float amounts, one for banner
 * keys and one for interstitial keys, both filled once in a static initializer when the class
 * loads. Every key family runs from p1 through p14, and a given index always maps to the same
 * amount, so "m320x50p5", "o320x480p5" and "interstitialp5" all give 1.23f. A key that is not in a
 * table makes Map.get return null, so a caller that unboxes the result into a float would throw
 * NullPointerException.
 */
package se.brisatra.quizkampen.bidding;

import java.util.HashMap;
import java.util.Map;

public class AmazonPriceHelper {

    /**
     * Holds 28 entries: two 14-key families whose keys contain 320x50.
     */
    public static final Map<String, Float> BANNER_PRICE_POINTS = new HashMap<>();
    /**
     * Holds 42 entries: the two 320x480 families plus the interstitialp family, 14 keys each.
     */
    public static final Map<String, Float> INTERSTITIAL_PRICE_POINTS = new HashMap<>();

    static {

        // Amounts rise in widening steps: 0.15 from p1 to p3 (0.53, 0.68, 0.83), 0.20 up to p5
        // (1.23), 0.30 up to p8 (2.13), 0.40 to p9 (2.53), then 0.50 each step up to p14 at 5.03.
        BANNER_PRICE_POINTS.put("m320x50p1", 0.53f);
        BANNER_PRICE_POINTS.put("m320x50p2", 0.68f);
        BANNER_PRICE_POINTS.put("m320x50p3", 0.83f);
        BANNER_PRICE_POINTS.put("m320x50p4", 1.03f);
        BANNER_PRICE_POINTS.put("m320x50p5", 1.23f);
        BANNER_PRICE_POINTS.put("m320x50p6", 1.53f);
        BANNER_PRICE_POINTS.put("m320x50p7", 1.83f);
        BANNER_PRICE_POINTS.put("m320x50p8", 2.13f);
        BANNER_PRICE_POINTS.put("m320x50p9", 2.53f);
        BANNER_PRICE_POINTS.put("m320x50p10", 3.03f);
        BANNER_PRICE_POINTS.put("m320x50p11", 3.53f);
        BANNER_PRICE_POINTS.put("m320x50p12", 4.03f);
        BANNER_PRICE_POINTS.put("m320x50p13", 4.53f);
        BANNER_PRICE_POINTS.put("m320x50p14", 5.03f);

        // Gives the same amounts as the family above, index for index; only the leading letter of
        // the key differs.
        BANNER_PRICE_POINTS.put("o320x50p1", 0.53f);
        BANNER_PRICE_POINTS.put("o320x50p2", 0.68f);
        BANNER_PRICE_POINTS.put("o320x50p3", 0.83f);
        BANNER_PRICE_POINTS.put("o320x50p4", 1.03f);
        BANNER_PRICE_POINTS.put("o320x50p5", 1.23f);
        BANNER_PRICE_POINTS.put("o320x50p6", 1.53f);
        BANNER_PRICE_POINTS.put("o320x50p7", 1.83f);
        BANNER_PRICE_POINTS.put("o320x50p8", 2.13f);
        BANNER_PRICE_POINTS.put("o320x50p9", 2.53f);
        BANNER_PRICE_POINTS.put("o320x50p10", 3.03f);
        BANNER_PRICE_POINTS.put("o320x50p11", 3.53f);
        BANNER_PRICE_POINTS.put("o320x50p12", 4.03f);
        BANNER_PRICE_POINTS.put("o320x50p13", 4.53f);
        BANNER_PRICE_POINTS.put("o320x50p14", 5.03f);

        // The interstitial families reuse the banner amounts, so p14 tops out at 5.03f here too.
        INTERSTITIAL_PRICE_POINTS.put("m320x480p1", 0.53f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p2", 0.68f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p3", 0.83f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p4", 1.03f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p5", 1.23f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p6", 1.53f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p7", 1.83f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p8", 2.13f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p9", 2.53f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p10", 3.03f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p11", 3.53f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p12", 4.03f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p13", 4.53f);
        INTERSTITIAL_PRICE_POINTS.put("m320x480p14", 5.03f);

        INTERSTITIAL_PRICE_POINTS.put("o320x480p1", 0.53f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p2", 0.68f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p3", 0.83f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p4", 1.03f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p5", 1.23f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p6", 1.53f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p7", 1.83f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p8", 2.13f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p9", 2.53f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p10", 3.03f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p11", 3.53f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p12", 4.03f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p13", 4.53f);
        INTERSTITIAL_PRICE_POINTS.put("o320x480p14", 5.03f);

        // These keys have no size part and map to the same fourteen amounts.
        INTERSTITIAL_PRICE_POINTS.put("interstitialp1", 0.53f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp2", 0.68f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp3", 0.83f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp4", 1.03f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp5", 1.23f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp6", 1.53f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp7", 1.83f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp8", 2.13f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp9", 2.53f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp10", 3.03f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp11", 3.53f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp12", 4.03f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp13", 4.53f);
        INTERSTITIAL_PRICE_POINTS.put("interstitialp14", 5.03f);
    }

}
