/*
 * Downloads one file and its .md5 companion over HTTPS, checks the file against the companion, and
 * marks the file executable. Callers set it up with the constructor, forUrl and toFile, then call
 * download. The companion's URL and local path are the main ones with ".md5" appended. A checksum
 * mismatch deletes both local files and throws.
 */
package com.talveno.mobilize.jte.update;

import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.utils.ChecksumUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

public class UpdateDownloader {

	protected static final Logger logger = Logger.getLogger(UpdateDownloader.class);
	
	protected HttpsService httpsService = null;
	
	protected String url = null;
	protected String filename = null;
	
	public UpdateDownloader(HttpsService httpsService) {
		this.httpsService = httpsService;
	}
	
	public UpdateDownloader forUrl(String url) {
		this.url = url;
		return this;
	}
	
	public UpdateDownloader toFile(String filename) {
		this.filename = filename;
		return this;
	}
	
	public void download() throws Exception {
		logger.debug("copying " + url + " to " + filename);
		try (ReadableByteChannel sourceChannel = getSourceChannel(url);
				WritableByteChannel targetChannel = getTargetChannel(filename)) {
			copyChannel(sourceChannel, targetChannel);
		}
		
		logger.debug("copying " + url + ".md5 to " + filename + ".md5");
		try (ReadableByteChannel sourceChannel = getSourceChannel(url + ".md5");
				WritableByteChannel targetChannel = getTargetChannel(filename + ".md5")) {
			copyChannel(sourceChannel, targetChannel);
		}
		
		validate(filename, filename + ".md5");
		// This line runs only after validate returns, so a rejected file is never made executable.
		new File(filename).setExecutable(true);
	}
	
	protected ReadableByteChannel getSourceChannel(String url) throws Exception {
		HttpsURLConnection connection = httpsService.connect(url);
		return Channels.newChannel(connection.getInputStream()); 
	}

	protected WritableByteChannel getTargetChannel(String filename) throws Exception {
		// FileOutputStream truncates any existing file at this path.
		return new FileOutputStream(filename).getChannel();
	}
	
	protected void copyChannel(ReadableByteChannel source, WritableByteChannel target) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
		// compact keeps any bytes that a partial write left unwritten, and the next read appends
		// after them.
		while (source.read(buffer) != -1) {
			buffer.flip();  
			target.write(buffer);
			buffer.compact(); 	
		}
		// After the end of the stream the buffer may still hold unwritten bytes, and this loop
		// drains them.
		buffer.flip();
		while (buffer.hasRemaining()) {
			target.write(buffer);
		}
	}

	protected void validate(String fileToValidate, String checksumFile) throws Exception {
		logger.debug("generating checksum for " + fileToValidate);
		String checksum1 = ChecksumUtil.generateChecksumForFilepath(fileToValidate);
		logger.debug("checksum generated: " + checksum1);
		BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(checksumFile)));
		// Only the first line, trimmed, is compared, and String.equals is case-sensitive.
		String checksum2 = input.readLine().trim();
		input.close();
		logger.debug("checksum file checksum: " + checksum2);
		if (!checksum1.equals(checksum2)) {
			// Both files are removed, so a failed download leaves neither the installer nor its
			// checksum behind.
			new File(fileToValidate).delete();
			new File(checksumFile).delete();
			throw new Exception("checksum validation failed");
		}
	}

}
