/*
 * Console logging helpers that print only when the compile-time DEBUG flag is true, so with it
 * false every call does nothing. One-argument forms prefix the caller's simple class name from
 * getClassName, and two-argument forms use the given tag. The e variants write to standard error
 * and the others to standard output.
 */
package com.norvatix.snowjun.readviewlibrary.utils;

public class LogUtils {

	private static final boolean DEBUG = false;




	public static void d(String log) {
		if (DEBUG) {
			System.out.println(getClassName() + "--- > " + log);
		}
	}

	public static void e(String log) {
		if (DEBUG) {
			System.err.println(getClassName() + "--- > " + log);
		}
	}

	public static void i(String log) {
		if (DEBUG) {
			System.out.println(getClassName() + "--- > " + log);

		}
	}

	/**
	 * Unlike the tagged w, this form marks the line with the distinct "-*-w-*-" separator.
	 */
	public static void w(String log) {
		if (DEBUG) {
			System.out.println(getClassName() + " -*-w-*- > " + log);
		}
	}

	public static void print(String log) {
		if (DEBUG) {
			System.out.println(getClassName() + "--- > " + log);
		}
	}

	public static void d(String tag, String log) {
		if (DEBUG) {
			System.out.println(tag + "--- > " + log);
		}
	}

	public static void e(String tag, String log) {
		if (DEBUG) {
			System.err.println(tag + "--- > " + log);

		}
	}

	public static void i(String tag, String log) {
		if (DEBUG) {
			System.out.println(tag + "--- > " + log);
		}
	}

	public static void w(String tag, String log) {
		if (DEBUG) {
			System.out.println(tag + "--- > " + log);
		}
	}

	public static void print(String tag, String log) {
		if (DEBUG) {
			System.out.println(tag + "--- > " + log);

		}
	}

	/**
	 * Frame 0 is this method, 1 is the logging method and 2 is its caller, so this must be called
	 * directly from a one-argument logger. Taking the text after the last dot turns "com.a.Reader"
	 * into "Reader". A name with no dot stays whole, because lastIndexOf returns -1.
	 */
	private static String getClassName() {
		String clazzName = new Exception().getStackTrace()[2].getClassName();
		return clazzName.substring(clazzName.lastIndexOf(".") + 1, clazzName.length());
	}

}
