package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging's client constants (there is no push service on this
 * machine; messages come in through GcmListenerService.deliver).
 */
public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
