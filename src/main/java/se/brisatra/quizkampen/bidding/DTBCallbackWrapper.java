/*
 * Abstract ad result callback whose error and response types avoid Amazon SDK classes.
 */
package se.brisatra.quizkampen.bidding;

public abstract class DTBCallbackWrapper {

    public abstract void onFailure(Object adError);

    public abstract void onSuccess(DTBAdResponseWrapper response);
}
