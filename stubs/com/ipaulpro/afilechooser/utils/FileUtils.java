/*
 * Stand-in for the aFileChooser library's FileUtils, which no reachable registry serves: only the
 * member this project calls, handing the work on to what the platform already knows.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;

public class FileUtils {
	/** The file's MIME type from its extension, or null when none is known. */
	public static String getMimeType(Context context, File file) {
		return URLConnection.guessContentTypeFromName(file.getName());
	}
}
