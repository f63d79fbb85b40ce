package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's AES obfuscator of stored licence data (no licence service on
 * this machine). It holds no key and decodes nothing: every stored value fails validation, so
 * PreferenceObfuscator answers its default.
 */
public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        throw new ValidationException("No licence data can be validated here");
    }
}
