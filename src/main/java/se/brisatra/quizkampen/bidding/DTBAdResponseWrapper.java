/*
 * Abstract view of a bid response that hides the Amazon SDK types.
 */
package se.brisatra.quizkampen.bidding;

public abstract class DTBAdResponseWrapper {

    public abstract String getMoPubKeywords();

    public abstract String getPricePoints(Object usedSize);

    public abstract Object getResponse();
}
