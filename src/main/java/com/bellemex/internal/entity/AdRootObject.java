/*
 * Holds the parsed state of one ad response as plain mutable fields, with a getter and setter for
 * each and no validation or logic of its own. Status, type and animation values use enums nested
 * in AdInfo, while content, layout and speech data sit in separate entity objects referenced from
 * here. Callers fill it field by field and read it back later, so any field never set keeps its
 * Java default or the initializer shown.
 */
package com.bellemex.internal.entity;

import com.bellemex.AdInfo;

public class AdRootObject {
	private AdInfo.AdStatus status;
	private AdInfo.AdType type;
	private String reqId;
	private String adId;
	private String errorText;
	private String code;
	private int updateFrequency;
	/**
	 * Kept as a String, unlike the int update frequency above, so any parsing into a number is
	 * left to whoever reads it.
	 */
	private String locationCacheUpdateFrequency;
	private int showTime;
	private boolean vibration;
	private long passiveTimeMs;
	/**
	 * Time-to-live and receive time both start at zero, so a reader cannot tell an unset value
	 * from an explicit zero; both are exposed through getTTL and getAdReceiveTime.
	 */
	private long ttl = 0;
	private long adReceiveTime = 0;
	/**
	 * Both fade flags default to false and are read back through shouldFadeIn and shouldFadeOut
	 * rather than bean-style getters.
	 */
	private boolean shouldFadeInAnimation = false;
	private boolean shouldFadeOutAnimation = false;
	private boolean isMraid = false;
	/**
	 * Entry and exit animation types share one declaration and stay null until their setters are
	 * called.
	 */
	private AdInfo.AdAnimationType inAnimation, outAnimation;
	private String contentType;
	private AdContentObject contentObject;
	private boolean transparent, clickToContinue;
	private AdLayoutObject adLayoutObject;
	/**
	 * Null until set, so readers must treat a missing speech section as null rather than as an
	 * empty object.
	 */
	private SpeechKitInfo speechKitInfo = null;
	
	public AdInfo.AdStatus getStatus() {
		return status;
	}
	public void setStatus(AdInfo.AdStatus status) {
		this.status = status;
	}
	public AdInfo.AdType getType() {
		return type;
	}
	public void setType(AdInfo.AdType type) {
		this.type = type;
	}
	/**
	 * The request id is stored in the field reqId, while its getter and setter use the longer
	 * name.
	 */
	public String getRequestId() {
		return reqId;
	}
	public void setRequestId(String reqId) {
		this.reqId = reqId;
	}
	public String getAdId() {
		return adId;
	}
	public void setAdId(String adId) {
		this.adId = adId;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getErrorText() {
		return errorText;
	}
	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
	public int getUpdateFrequency() {
		return updateFrequency;
	}
	public void setUpdateFrequency(int updateFrequency) {
		this.updateFrequency = updateFrequency;
	}

    public String getLocationCacheUpdateFrequency() {
        return locationCacheUpdateFrequency;
    }

    public void setLocationCacheUpdateFrequency(String locationCacheUpdateFrequency) {
        this.locationCacheUpdateFrequency = locationCacheUpdateFrequency;
    }

    public int getShowTime() {
		return showTime;
	}
	public void setShowTime(int showTime) {
		this.showTime = showTime;
	}
	public long getPassiveTimeMs() {
		return passiveTimeMs;
	}
	public void setPassiveTimeMs(long passiveTimeMs) {
		this.passiveTimeMs = passiveTimeMs;
	}
	public long getTTL() {
		return ttl;
	}
	public void setTTL(long ttl) {
		this.ttl = ttl;
	}
	public long getAdReceiveTime() {
		return adReceiveTime;
	}
	public void setAdReceiveTime(long adReceiveTime) {
		this.adReceiveTime = adReceiveTime;
	}
	public boolean getVibration() {
		return vibration;
	}
	public void setVibration(boolean vibration) {
		this.vibration = vibration;
	}

	public AdInfo.AdAnimationType getInAnimation() {
		return inAnimation;
	}
	public void setInAnimation(AdInfo.AdAnimationType inAnimation) {
		this.inAnimation = inAnimation;
	}
	public AdInfo.AdAnimationType getOutAnimation() {
		return outAnimation;
	}
	public void setOutAnimation(AdInfo.AdAnimationType outAnimation) {
		this.outAnimation = outAnimation;
	}

	public AdLayoutObject getAdLayoutObject() {
		return adLayoutObject;
	}
	public void setAdLayoutObject(AdLayoutObject adLayoutObject) {
		this.adLayoutObject = adLayoutObject;
	}

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public AdContentObject getContentObject() {
		return contentObject;
	}
	public void setContentObject(AdContentObject contentObject) {
		this.contentObject = contentObject;
	}
	public boolean getTransparent() {
		return transparent;
	}
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}
	public boolean getClickToContinue() {
		return clickToContinue;
	}
	public void setClickToContinue(boolean clickToContinue) {
		this.clickToContinue = clickToContinue;
	}
	
	public boolean shouldFadeIn() {
		return shouldFadeInAnimation;
	}
	
	public void setShouldFadeInAnimation(boolean shouldFadeIn) {
		this.shouldFadeInAnimation = shouldFadeIn;
	}
	
	public boolean shouldFadeOut() {
		return shouldFadeOutAnimation;
	}
	
	public void setShouldFadeOutAnimation(boolean shouldFadeOut) {
		this.shouldFadeOutAnimation = shouldFadeOut;
	}

	/**
	 * Reads the isMraid field, which starts false.
	 */
	public boolean isMraidAd() {
		return isMraid;
	}
	
	public void setMraidAd(boolean isMraid) {
		this.isMraid = isMraid;
	}

	public SpeechKitInfo getSpeechKitInfo() {
		return speechKitInfo;
	}

	public void setSpeechKitInfo(SpeechKitInfo speechKitInfo) {
		this.speechKitInfo = speechKitInfo;
	}

}
