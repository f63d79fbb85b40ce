package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's policy interface (no licence service on this machine).
 */
public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
