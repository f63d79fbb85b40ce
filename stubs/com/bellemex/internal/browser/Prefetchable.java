/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.browser;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public interface Prefetchable {
    boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles);
}
