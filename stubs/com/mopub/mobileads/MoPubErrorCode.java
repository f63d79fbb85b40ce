/* Stand-in for the MoPub ad SDK (not rebuilt; see README). */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, NETWORK_NO_FILL, ADAPTER_CONFIGURATION_ERROR, MISSING_AD_UNIT_ID, UNSPECIFIED
}
