package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library's server-managed policy (no licence service on this machine).
 * It stores nothing and never allows access: whatever response it is given, allowAccess answers
 * false.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response) {
        // Nothing is kept: the answer of the stand-in licence service is always the same.
    }

    @Override
    public boolean allowAccess() {
        return false;
    }
}
