/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.browser;

import android.content.Context;

/** Custom Tabs when a browser serves them, otherwise the modal web view. */
public class WSInternalBrowserFactory {
    public static WSInternalBrowser getWSInternalBrowser(Context context) {
        if (WSCustomTabsHelper.getPackageNameToUse(context) != null) {
            return new WSChromeCustomTab(context);
        }
        return new WSModalDialogInternalBrowser(context);
    }
}
