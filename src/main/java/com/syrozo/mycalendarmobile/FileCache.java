/*
 * Names cache files after URLs and copies streams in 1024-byte chunks to fill them.
 */
package com.syrozo.mycalendarmobile;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {
	protected static final String PREFIX_URL = "u_";

	/**
	 * Returns the number of bytes copied. An IOException stops the copy and returns the count so
	 * far. Neither stream is closed here, so callers must close them.
	 */
	public static int copyStream(InputStream in, OutputStream out) {
		int size = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		BufferedInputStream local_in = new BufferedInputStream(in, BUFFER_SIZE);
		BufferedOutputStream local_out = new BufferedOutputStream(out, BUFFER_SIZE);
		try {
			while (true) {
				int readBytes = local_in.read(buffer, 0, buffer.length);
				if (readBytes == -1) {
					break;
				}
				local_out.write(buffer, 0, readBytes);
				size += readBytes;
			}
			local_out.flush();
		} catch(IOException e) { e.printStackTrace(); }
		return size;
	}

	protected static final int BUFFER_SIZE = 1024;
	protected File cacheDir;
	
	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
	}
	
	/**
	 * The name is "u_" plus the md5 of the url, so the same url always maps to the same file in
	 * the app cache directory.
	 */
	public File getUrlFile(String url) {
		String filename = PREFIX_URL + MyCalendarActivity.md5(url);
		return new File(cacheDir, filename);
	}
}
