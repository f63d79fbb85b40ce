/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.linking;

/** The values of one link request. */
public class RequestObject {
    private String appId;
    private String appVersion;
    private String clientId;
    private String clientVersion;
    private String androidIdfa;
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceOSPlatform;
    private String deviceOSVersion;
    private String userAgent;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getAndroidIdfa() {
        return androidIdfa;
    }

    public void setAndroidIdfa(String androidIdfa) {
        this.androidIdfa = androidIdfa;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOSPlatform() {
        return deviceOSPlatform;
    }

    public void setDeviceOSPlatform(String deviceOSPlatform) {
        this.deviceOSPlatform = deviceOSPlatform;
    }

    public String getDeviceOSVersion() {
        return deviceOSVersion;
    }

    public void setDeviceOSVersion(String deviceOSVersion) {
        this.deviceOSVersion = deviceOSVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
