/*
 * Audio media entry that fills source, name and autoplay through inherited setters and adds its
 * own passive time value.
 */
package com.bellemex.internal.entity;

public class AudioObject extends AVMediaObject{

	public AudioObject(String src, String name, boolean autoPlay) {
		this.setSrc(src);
		this.setName(name);
		this.setAutoPlay(autoPlay);
	}

	private long passiveTimeMs;

	public long getPassiveTimeMs() {
		return passiveTimeMs;
	}

	public void setPassiveTimeMs(long passiveTimeMs) {
		this.passiveTimeMs = passiveTimeMs;
	}
}
