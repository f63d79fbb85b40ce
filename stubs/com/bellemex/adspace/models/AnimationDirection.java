/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.adspace.models;

public enum AnimationDirection { LEFT, RIGHT, UP, DOWN }
