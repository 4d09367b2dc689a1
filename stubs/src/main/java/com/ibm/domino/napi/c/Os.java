package com.ibm.domino.napi.c;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the host's native OS calls. The temp folder is the host setting host.tempDir
 * (default: java.io.tmpdir), given without a trailing separator.
 */
public class Os {

	public static String OSGetSystemTempDirectory() {
		File dir = new File(System.getProperty("host.tempDir", System.getProperty("java.io.tmpdir")));
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Creates an empty file in the folder (null: the temp folder) and returns its path.
	 */
	public static String OSCreateTempFile(String folder, String prefix, String suffix) throws IOException {
		File dir = new File(folder == null ? OSGetSystemTempDirectory() : folder);
		return File.createTempFile(prefix, suffix, dir).getPath();
	}

	/**
	 * The file is deleted when the server stops.
	 */
	public static void OSRegisterTempFile(String path) {
		new File(path).deleteOnExit();
	}
}
