package com.talveno.mobilize.ddsclient.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class IoUtil {

	private IoUtil() {
	}

	/**
	 * Reads every line of the stream as it stands (line ends dropped, nothing trimmed); the stream
	 * is closed afterwards when closeStream is set.
	 */
	public static List<String> readLines(InputStream in, boolean closeStream) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			if (closeStream) {
				reader.close();
			}
		}
		return lines;
	}
}
