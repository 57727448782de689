/*
 * Supplies fixed version data for the nvx-rumi-event component, combining hard-coded major, minor
 * and build values into release ("4.0"), full ("4.0.630") and display strings. When run as a
 * program, the argument-taking constructor checks its arguments and prints one of these forms.
 */
package com.prilavia.nvx.rumi.event;

/**
 * Version information for the nvx-rumi-event component.
 */
public class Version {
	/**
	 * The name of this component.
	 * 
	 * @return The name of this component.
	 */
	public final String getComponentName() {
		return "nvx-rumi-event";
	}
	
	public final int getMajorVersion() {
		return 4;
	}

	public final String getMinorVersion() {
		return "0";
	}
	
	public final int getBuildNumber() {
		return 630;
	}
	
	public final String getReleaseVersion() {
		return getMajorVersion() + "." + getMinorVersion();
	}
	
	public final String getFullVersion() {
		return getReleaseVersion() + "." + getBuildNumber();
	}
	
	public final String getComponentString() {
		// Yields "nvx-rumi-event v4.0 (build 630)".
		return getComponentName() + " v" + getReleaseVersion() + " (build "
			+ getBuildNumber() + ")";
	}
	public final String getComponentStringShort() {
		return getComponentName() + "-" + getFullVersion();
	}
	public Version() {}

	/**
	 * Prints version information; with "-forbuild" prints build properties instead.
	 */
	public Version(String[] args) {
		// Accepts either no arguments or exactly one equal to -forbuild, ignoring case; anything
		// else throws.
		if (args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0))
			throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");
		// Once the check passes, a single argument can only be -forbuild.
		if (args.length == 1) {
			System.out.println("build.version=" + getFullVersion());
			System.out.println("build.releaseversion=" + getReleaseVersion());
		} else {
			System.out.println(getComponentString());
		}
	}
	
	public static void main(String[] args) {
		new Version(args);
	}
}
