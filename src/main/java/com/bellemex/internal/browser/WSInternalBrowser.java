package com.bellemex.internal.browser;

/**
 * Subclasses start their setup in setStateEventListener and report onReady/onError through it.
 * That listener must therefore be set before launchUrl, and subclasses call it without null
 * checks.
 */
public abstract class WSInternalBrowser {
  protected NavigationEventListener navigationEventListener;
  protected StateEventListener stateEventListener;
  protected String url;

  /**
   * Sets a listener for any changes in the state of the browser
   *
   * @param stateEventListener A listener for any browser state change
   */
  public void setStateEventListener(StateEventListener stateEventListener) {
    this.stateEventListener = stateEventListener;
  }

  /**
   * Sets a listener for for url navigation changes.
   *
   * @param navigationEventListener A listener for for url navigation changes
   */
  public void setNavigationEventListener(NavigationEventListener navigationEventListener) {
    this.navigationEventListener = navigationEventListener;
  }

  /**
   * Launches the browser to present the url.
   *
   * @param url A valid url
   */
  public abstract void launchUrl(String url);

  /**
   * Releases the resources held by the browser.
   */
  public abstract void destroy();
}
