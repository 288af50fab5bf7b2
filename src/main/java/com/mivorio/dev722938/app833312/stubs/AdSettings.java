package com.mivorio.dev722938.app833312;

/**
 * Stand-in for the ad service's settings (not part of this build): the ad positions the screens
 * name.
 */
public final class AdSettings {
	private AdSettings() {
	}

	public enum AdPosition {
		CONTENT
	}
}
