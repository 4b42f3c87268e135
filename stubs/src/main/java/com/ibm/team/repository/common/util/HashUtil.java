// Stand-in for the platform: a digest that tells one stack trace from another.
package com.ibm.team.repository.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class HashUtil {

	/**
	 * @return the hex digest of the exception classes and frames, causes included
	 */
	public static String getStacktraceHash(Throwable throwable) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
				digest.update(cause.getClass().getName().getBytes(StandardCharsets.UTF_8));
				for (StackTraceElement frame : cause.getStackTrace()) {
					digest.update(frame.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
