package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files that may be given as a path on the file system or as a class path resource.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Opens the file at the given path if it exists, else the resource of that name as the given
	 * class finds it (a name without a leading "/" is relative to the class's package).
	 *
	 * @param clazz the class that looks the resource up
	 * @param path the file path or resource name
	 * @return the open stream, or null when neither exists
	 */
	public static InputStream getResourceAsStream(final Class<?> clazz, final String path) {
		Validate.notNull(clazz);
		Validate.notEmpty(path);
		final File file = new File(path);
		// A file on disk takes precedence over a class path resource with the same name.
		if (file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (final FileNotFoundException e) {
				// A file that disappears between the check and the open is treated like a missing
				// one, and the method returns null.
				return null;
			}
		}
		// The result is null when no such resource exists, which callers take to mean "not found".
		return clazz.getResourceAsStream(path);
	}

	/**
	 * Reads the whole file or resource as UTF-8 text.
	 *
	 * @param clazz the class that looks the resource up
	 * @param name the file path or resource name
	 * @return the text, or null when neither a file nor a resource of that name exists
	 * @throws IOException when reading fails
	 */
	public static String getFileContentAsString(final Class<?> clazz, final String name) throws IOException {
		final InputStream inputStream = getResourceAsStream(clazz, name);
		if (null == inputStream) {
			return null;
		}
		try {
			final ByteArrayOutputStream content = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				content.write(buffer, 0, length);
			}
			// The bytes are decoded only once, at the end, so a multi-byte character split across
			// two 4096-byte reads still decodes correctly.
			return content.toString("UTF-8");
		} finally {
			// The stream is closed even when reading fails.
			inputStream.close();
		}
	}
}
