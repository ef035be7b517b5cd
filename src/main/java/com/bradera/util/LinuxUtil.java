/*
 * Identifies the Linux distribution by running lsb_release through SystemUtil with a 3000L limit
 * and reading the text after the label. isRedhat and isUbuntu each run the command again and test
 * for a substring.
 */
package com.bradera.util;

public class LinuxUtil {

	public static boolean isRedhat() {
		String distId = getDistributorId();
		if (distId != null && !distId.isEmpty() && (distId.indexOf("RedHat") >= 0)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isUbuntu() {
		String distId = getDistributorId();
		if (distId != null && !distId.isEmpty() && (distId.indexOf("Ubuntu") >= 0)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getDistributorId() {
		SystemUtil.Command cmd = SystemUtil.exec("lsb_release -i", 3000L);
		String stdout = cmd.getStdOut();

		if (stdout.indexOf("Distributor ID:") >= 0) {
			// "Distributor ID:" is 15 characters long, so the trimmed rest is the identifier, e.g.
			// Ubuntu.
			return stdout.substring(15).trim();
		} else {
			return "";
		}
	}

	// Release number as reported by lsb_release
	public static String getRelease() {
		SystemUtil.Command cmd = SystemUtil.exec("lsb_release -r", 3000L);
		String stdout = cmd.getStdOut();

		if (stdout.indexOf("Release:") >= 0) {
			// "Release:" is 8 characters long, so the trimmed rest is the number.
			return stdout.substring(8).trim();
		} else {
			return "";
		}
	}
}
