package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's obfuscator interface (no licence service on this machine).
 */
public interface Obfuscator {

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
