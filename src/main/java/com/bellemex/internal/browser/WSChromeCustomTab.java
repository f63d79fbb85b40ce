/*
 * Opens URLs in a Chrome Custom Tab through a bound Custom Tabs service. Setting the state
 * listener starts the bind. Once the service connects, the client is warmed up and the listener
 * gets onReady, after which prefetch hints and sessions become available. A session is created
 * lazily with a callback that forwards navigation events to the navigation listener and tab shown
 * or hidden events to the state listener. launchUrl falls back to a plain ACTION_VIEW intent if
 * building or launching the tab throws, and destroy unbinds the service and drops the client and
 * session.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.text.TextUtils;

import java.util.List;

public class WSChromeCustomTab extends WSInternalBrowser implements WSServiceConnectionCallback, Prefetchable {

  private static final String TAG = WSChromeCustomTab.class.getSimpleName();

  /**
   * Resolved through WSCustomTabsHelper only while empty, then reused for later binds. If it stays
   * empty, no bind is tried and neither onReady nor onError is sent.
   */
  private String packageNameToBind;

  private CustomTabsServiceConnection customTabsServiceConnection;
  private CustomTabsClient customTabsClient;
  private Context context;
  private CustomTabsSession customTabsSession;

  public WSChromeCustomTab(Context context) {
    this.context = context;
  }


  /**
   * Does nothing while a client is connected. A failed bind is reported through
   * stateEventListener.onError with INITIALIZATION_ERROR, which yields the message "WSInternal
   * browser Initialization failed. Unable to connect to Chrome Custom Tab service".
   */
  private void bindCustomTabsService() {

    if (customTabsClient == null) {
      if (TextUtils.isEmpty(packageNameToBind)) {
        packageNameToBind = WSCustomTabsHelper.getPackageNameToUse(context);
      }

      if (!TextUtils.isEmpty(packageNameToBind)) {
        customTabsServiceConnection = new WSServiceConnection(this);
        boolean ok = CustomTabsClient.bindCustomTabsService(context, packageNameToBind, customTabsServiceConnection);
        if (!ok) {
          // Unable to connect to Chrome Custom Tab service
          WSInternalBrowserException wsInternalBrowserException = new WSInternalBrowserException(WSInternalBrowserException.ErrorCode.INITIALIZATION_ERROR);
          wsInternalBrowserException.setDetailMessage("Unable to connect to Chrome Custom Tab service");
          stateEventListener.onError(wsInternalBrowserException);
        }
      }
    }
  }

  /**
   * Creates or retrieves an existing CustomTabsSession.
   *
   * @return A CustomTabsSession.
   */
  private CustomTabsSession getSession() {
    // Without a client, the cached session is discarded. So after a disconnect the next call
    // returns null, and after a reconnect it creates a fresh session.
    if (customTabsClient == null) {
      customTabsSession = null;
    } else if (customTabsSession == null) {
      customTabsSession = customTabsClient.newSession(new NavigationCallback());
    }
    return customTabsSession;
  }


  /**
   * @inheritDoc
   */
  @Override
  public boolean mayLaunchUrl(Uri uri, Bundle bundle, List<Bundle> list) {
    // Returns false until onServiceConnected has stored a client. The uri is passed to the session
    // only as a hint.
    if (customTabsClient != null) {
      CustomTabsSession session = getSession();
      return session.mayLaunchUrl(uri, bundle, list);
    }
    return false;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setStateEventListener(StateEventListener stateEventListener) {
    super.setStateEventListener(stateEventListener);
    // Binding starts here, after the listener is stored, because both a bind failure and the later
    // connection report to it.
    bindCustomTabsService();
  }

  /**
   * @inheritDoc
   */
  @Override
  public void launchUrl(String url) {
    this.url = url;
    try {
      // Before the service connects, getSession returns null, so the builder gets no session and
      // the navigation callback is not attached.
      CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(getSession());
      CustomTabsIntent customTabsIntent = intentBuilder.build();
      customTabsIntent.launchUrl(context, Uri.parse(url));
    } catch (Exception ex) {
      // On any failure the same URL is opened with a plain view intent, which does not report the
      // tab navigation or visibility events.
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      context.startActivity(intent);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void destroy() {
    unbindCustomTabService();
  }

  private void unbindCustomTabService() {
    // Unbinds while a service connection is held, whether or not a client is currently
    // connected.
    if (customTabsServiceConnection != null) {
      context.unbindService(customTabsServiceConnection);
      customTabsServiceConnection = null;
      customTabsClient = null;
      customTabsSession = null;
    }
  }

  @Override
  public void onServiceConnected(CustomTabsClient client) {
    customTabsClient = client;
    // Warm-up is requested before onReady, so the browser is already preparing by the time the
    // listener reacts.
    customTabsClient.warmup(0L);
    stateEventListener.onReady();
  }

  @Override
  public void onServiceDisconnected() {
    // Only the client is dropped. The connection stays held, so destroy can still unbind it.
    customTabsClient = null;
  }

  private class NavigationCallback extends CustomTabsCallback {
    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
      if (navigationEvent == CustomTabsCallback.NAVIGATION_STARTED) {
        navigationEventListener.onPageLoadStarted();
      } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
        navigationEventListener.onPageLoadFinished();
      } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FAILED) {
        navigationEventListener.onPageLoadFailed();
      } else if (navigationEvent == CustomTabsCallback.NAVIGATION_ABORTED) {
        navigationEventListener.onPageLoadAborted();
      } else if (navigationEvent == CustomTabsCallback.TAB_SHOWN) {
        stateEventListener.onShown();
      } else if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
        stateEventListener.onDismissed();
      }
    }
  }

}
