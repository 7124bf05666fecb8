/*
 * Builds a per-book file named after the book with an ".error" suffix, in an "error" folder under
 * the book cache path, and can create or delete it. readErrorFileList reads the "ZLOG" entry
 * through readMsg only when DEBUG_MODEL is true.
 */
package com.norvatix.snowjun.readviewlibrary.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

// 错误提示 记录处
public class ErrorLogUtils {

	public static final boolean DEBUG_MODEL = false;//DeBug模式


	public static String readMsg(Context context, String bookName) {
		return "";
	}

	public static void saveMsg(Context context, String bookName, String msg) {
	}
	private static final String ERROR_TYPE = ".error";

	/**
	 * Calls getFolder on the error directory before building the file path. An existing file is
	 * returned as it is. If createNewFile throws, the method returns null, so callers must check
	 * for null.
	 */
	public static File getErrorFile(Context context, String bookName) {
		FileUtils.getFolder(Constant.getBookCachePath(context) + "error");

		File file = new File(Constant.getBookCachePath(context) + "error" + File.separator + bookName + ERROR_TYPE);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return file;
	}

	/**
	 * Builds the same path as getErrorFile, so both methods act on the same file. If the file does
	 * not exist, nothing happens.
	 */
	public static void delectFile(Context context, String bookName) {
		File file = new File(Constant.getBookCachePath(context) + "error" + File.separator + bookName + ERROR_TYPE);
		if (file.exists()) {
			file.delete();
		}
	}

	public static String readErrorFileList(Context context) {
		if (DEBUG_MODEL) {
			return readMsg(context, "ZLOG");
		} else {
			return "";
		}
	}

	public static void clearErrorFile(Context context) {
	}

}
