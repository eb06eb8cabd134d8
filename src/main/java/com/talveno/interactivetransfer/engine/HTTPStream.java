/*
 * Downloads a list of files over HTTP or HTTPS into a local destination directory, using several
 * worker threads and resuming partial downloads from checkpoint files. transfer() queues one
 * FileTransfer per engine file, creates the directory, then starts workers that drain the shared
 * pendingFiles queue. Each worker builds an encoded URL, checks for a checkpoint and work file,
 * requests the rest of the file with a Range header, checks the response headers against the first
 * attempt for that path, writes into a work file with periodic checkpoints, then moves it into
 * place. Failed attempts are put back on the queue; shutdown() clears the shared running flag and
 * waits for the workers.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;

public class HTTPStream implements TransportProtocol, HostnameVerifier {

	/**
	 * The engine supplies the file list, destination, stream count and throttling, and receives
	 * every progress, header, skip and warning report.
	 */
	private TransferEngine engine;
	private TransferInstance instance;
	private HttpURLConnection http;
	/**
	 * Keyed by the encoded remote path. It holds the FileTransfer whose headers were first
	 * reported, so retries of the same path are compared instead of reported again.
	 */
	private HashMap<String,FileTransfer> headersProcessed;
	/**
	 * Work queue shared by all worker threads; failed transfers are added back here for another
	 * attempt.
	 */
	private LinkedBlockingQueue<FileTransfer> pendingFiles;
	/**
	 * Null until transfer() runs, which is why shutdown() returns early when it is null.
	 */
	private Thread[] dataStreams;
	/**
	 * Volatile so that worker loops see the change made by shutdown() from another thread.
	 */
	private volatile boolean running;

	protected Logger logger;

	public HTTPStream(TransferEngine engine, TransferInstance instance) throws Exception{
		this.engine = engine;
		this.instance = instance;
		// The engine's log instance is appended directly after the package name with no separator,
		// then a dot and the simple class name.
		this.logger = Logger.getLogger(getClass().getPackage().getName() + engine.getLogInstance() + "." + 
				getClass().getSimpleName());
		this.pendingFiles = new LinkedBlockingQueue<FileTransfer>();
		this.headersProcessed = new HashMap<String,FileTransfer>();

		// Only receiving is supported; a SEND engine is rejected before any connection is made.
		if (engine.getMode() == TransferMode.SEND)
			throw new Exception("Sending of files not supported using HTTP");
	}

	public String toString() {
		return instance.getUrl().getProtocol() + "://" + instance.getUrl().getHost();
	}

	/**
	 * Delegates to the platform's default verifier, so HTTPS hostnames are checked exactly as they
	 * would be without this class; attemptConnection installs it on each HTTPS probe.
	 */
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

	/**
	 * Attempts to initiate connection with the remote server.
	 * This maybe called multiple times to verify the availability of a target host.
	 *
	 * @throws Exception if the connection fails, including the known Java 1.6 HTTPS issue when disallowed
	 */
	public void attemptConnection() throws Exception {
		// This setting is static and applies to every HttpURLConnection created afterwards in the
		// JVM, so a redirect reaches transfer() as a 3xx code, which is outside 200-299 and
		// handled as an error.
		HttpURLConnection.setFollowRedirects(false);
		http = (HttpURLConnection)instance.getUrl().openConnection();
		if (http instanceof HttpsURLConnection)
			((HttpsURLConnection)http).setHostnameVerifier(this);
		// Ten-second connect timeout; no read timeout is set here.
		http.setConnectTimeout(10000);
		try {
			http.connect();
		}
		catch(Throwable npe) {
			// A failure caused by a NullPointerException is raised only when the engine
			// disallows it. Any other connect failure is raised as well.
			if ((npe.getCause() instanceof NullPointerException) && !engine.getJava16HttpsAllow())
			throw new IOException("Unable to download requested data due to known Java 1.6 HTTPS authentication issue\n" + 
					"(refer to http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6514454 for details)");
			// A failure caused by a NullPointerException is not rethrown when the engine allows
			// it, so the probe then counts as successful.
			if (!(npe.getCause() instanceof NullPointerException))
				throw new IOException(npe.getMessage(), npe);

		}
		// The probe connection is dropped, so the call only checks that the host can be reached.
		http = null;
	}


	/**
	 * Closes the input stream of the stored probe connection, if one is held.
	 */
	public void close() throws IOException,TransferException {
		if (http != null)
			http.getInputStream().close();
	}

	/**
	 * Clearing running stops each worker after its current read or before its next poll. Each live
	 * worker is then joined, except the calling thread, which would otherwise wait on itself
	 * forever. An interrupted join is ignored and the loop moves on.
	 */
	public void shutdown() {
		running = false;
		if (dataStreams == null)
			return;
		for(int i = 0; i < dataStreams.length; i++) {
			if (dataStreams[i] != null && dataStreams[i].isAlive())
				try {
					if (Thread.currentThread() != dataStreams[i])
						dataStreams[i].join();
				}
				catch(InterruptedException discard) {
				}
		}
	}

	/**
	 * Blocks until every worker thread has ended.
	 */
	public void transfer() throws IOException {

		engine.preStreams();
		running = true;

		// File numbers start at 1 and follow the order of engine.getFiles().
		int filenumber = 1;
		for(String filename : engine.getFiles())
			try {
				// The queue is unbounded, so put does not wait; if it is interrupted, transfer
				// returns without starting any worker.
				pendingFiles.put(new FileTransfer(engine, filenumber++, filename, 0, 0L, 0L, false, filename, false));
			} catch (InterruptedException discard) {
				return;
			}


		//
		// destination must be a directory and it must exist
		//
		final String destinationDir = engine.getDestination();
		File destdir = new File(destinationDir);
		// mkdirs can return false because another process created the directory first, so the
		// second exists() check accepts that case.
		if (!destdir.exists())
			if (!destdir.mkdirs() && !destdir.exists())
				throw new IOException("Cannot create directory: " + destinationDir);

		engine.preTransfer();

		//
		// Get the base Url's path - this is the path for the files
		//
		final URL base = instance.getUrl();
		// URL.getFile() gives the path together with any query string.
		final String urlBasePath = base.getFile();


		//
		// Determine number of threads to use
		//	Use the smaller of four and the total number of files,
		//	unless the engine requests a larger number of streams.
		final int numberOfStreams = Math.max(engine.getNumberOfStreams(), 
				Math.min(4, pendingFiles.size()));

		// Example: 10 files and an engine count of 2 give max(2, min(4, 10)) = 4 threads; 2 files
		// and a count of 1 give 2.
		dataStreams = new Thread[numberOfStreams];
		for(int streamIndex=0; streamIndex < numberOfStreams; streamIndex++) {

			dataStreams[streamIndex] = new Thread() {
				public void run(){

					FileTransfer ft;
					// poll does not wait, so a worker ends as soon as it finds the queue empty or
					// running cleared.
					while(running && (ft = pendingFiles.poll()) != null) {

						//
						// remote file may be in subdirs locally we want to flatten the structure
						//
						String filepath = "";
						// Example: file "/a/b.txt" with base path "/files/" gives filepath "a/",
						// filename "b.txt" and remote name "files/a/b.txt". The local target keeps
						// only "b.txt", which flattens the directory tree.
						if (ft.getFile().getParent() != null)
							filepath = ft.getFile().getParent().replaceFirst("^/", "") + "/";
						String filename = ft.getFile().getName();
						String remotefilename = urlBasePath.replaceFirst("^/", "") + filepath + filename;
						try {
							String temp = "";
							// Each path part is form-encoded separately, so slashes survive.
							// "/files/a b.txt" becomes "/files/a%20b.txt".
							for(String part:remotefilename.split("/"))
								temp += "/" + URLEncoder.encode(part, "UTF-8").replace("+", "%20");
							remotefilename = temp;
						} 
						catch (UnsupportedEncodingException e) {
							ft.setError(e);
							engine.addWarning(e);
							continue;
						}
						// The work and checkpoint files sit in the destination directory beside
						// the target and differ from it only by their prefixes.
						String fullfilename = destinationDir + "/" + filename;
						String workFilename = destinationDir + "/#work_file#" + filename;
						String checkpointFilename = destinationDir + "/#chkpt_file#" + filename;
						long checkpointPosition = 0, filesize = 0;

						//
						// Does the checkpoint file exist
						//
						File checkpoint = null, workfile = null;
						checkpoint = new File(checkpointFilename);
						workfile = new File(workFilename);
						// The checkpoint holds two lines: the number of bytes already written and
						// the expected total size. It is used only when the work file also exists.
						// A read or parse failure deletes both files and restarts from zero.
						if (checkpoint.exists() && workfile.exists()) {
							if (logger.isLoggable(Level.FINEST))
								logger.finest(toString() + ": Checkpoint and workfile exist: " + 
										checkpointFilename + " " + workFilename);
							try (BufferedReader in = new BufferedReader(new FileReader(checkpointFilename))) {
								checkpointPosition = Long.parseLong(in.readLine());
								filesize = Long.parseLong(in.readLine());
							}
							catch (Exception badcheckpoint) {
								if (logger.isLoggable(Level.WARNING))
									logger.warning(toString() + ": Checkpoint corrupt: " + badcheckpoint);
								checkpoint.delete();
								workfile.delete();
								checkpointPosition = 0;
								filesize = 0;
							}
						}

						//
						// Construct a URL from the base and specific filename
						//
						URL file = null;
						try {
							// remotefilename begins with "/", so it replaces the base URL's path
							// while keeping its protocol, host and port.
							file = new URL(base, remotefilename);
							if (logger.isLoggable(Level.FINEST))
								logger.finest("Connecting to: " + file + " ft=" + ft);
						} 
						catch (MalformedURLException e) {
							ft.setError(e);
							engine.addWarning(e);
							continue;
						}

						InputStream is = null;
						OutputStream workfileStream = null;
						try {
							HttpURLConnection http = (HttpURLConnection) file.openConnection();
							// Asks for the bytes from the checkpoint onward; with no checkpoint
							// this is "bytes=0-", which requests the whole file.
							http.setRequestProperty("Range", "bytes=" + checkpointPosition + "-");
							http.setConnectTimeout(10000);

							try {
								http.connect();
							}
							catch(Throwable npe) {
								// When the connect failure is caused by a NullPointerException and
								// the engine allows it, the attempt is counted and the file
								// requeued. Otherwise the file is marked failed and not requeued.
								if (npe.getCause() instanceof NullPointerException) {
									if (engine.getJava16HttpsAllow()) {
										ft.failedAttempt(new TransferException("Java Bug 6514454"));
										pendingFiles.put(ft);
										continue;
									}
									ft.setError(new TransferException("Unable to download requested data due to known Java 1.6 HTTPS authentication issue"));
									continue;
								}
							}

							// Any 2xx code is accepted, so both 200 and 206 (partial content)
							// continue.
							if ((http.getResponseCode() < 200) || (http.getResponseCode() >= 300)) {
								if (logger.isLoggable(Level.FINE))
									logger.fine("HTTP error response (" + http.getResponseCode() + "): " + ft);
								Exception why = new TransferWarning("Cannot receive file: " + filename + " HTTP error response: " + http.getResponseMessage());
								ft.setError(why);
								engine.addWarning(why);
								continue;
							}

							// Size and modification time from before this attempt are saved, so a
							// retry can detect a change on the server.
							long priorModifiedAt = ft.getLastModifiedAt(), priorSize = ft.getSize();
							Map<String, List<String>> headers = http.getHeaderFields();
							if (headers.containsKey("Last-Modified"))
								ft.setLastModifiedAt(http.getLastModified());
							else
								ft.setLastModifiedAt(http.getDate());
							// The total is the remaining length plus what is already held.
							// Example: resuming at 1,000 with a Content-Length of 4,000 gives
							// 5,000.
							ft.setSize(http.getContentLengthLong() + checkpointPosition);

							FileTransfer verify;
							// Synchronized because every worker reads and writes this map. The
							// first attempt for a path registers itself and reports its header
							// once; later attempts compare against the previous values and skip
							// the file if the server copy changed.
							synchronized (headersProcessed) {
								verify = headersProcessed.get(remotefilename);
								if (verify == null)
									headersProcessed.put(remotefilename, ft);
							}
							if (verify == null) {
								engine.fileHeader(ft);
							}
							else 
								if ((ft.getLastModifiedAt() != priorModifiedAt) || (ft.getSize() != priorSize)) {
									ft.setError(new TransferException("File on server changed during transfer"));
									engine.skipFile(ft);
									continue;
								}

							File newname = new File(fullfilename);

							if (logger.isLoggable(Level.FINEST))
								logger.finest("Receiving content into " + fullfilename + " ft=" + ft);

							//
							// if the local file already exists make sure it is good candidate to overwrite
							// if the local file seems the same then skip it.
							//
							if (newname.exists()) {

								if (newname.isDirectory()) {
									if (logger.isLoggable(Level.FINE))
										logger.fine("Skipped (directory): " + ft);
									ft.skippedFileExists();
									engine.addWarning(new TransferWarning("Cannot receive file: " + filename + " is a directory"));
									engine.skipFile(ft);
									continue;
								}

								// skip if the modified time and size are the same
								if ((newname.length() == ft.getSize()) && (newname.lastModified() == ft.getLastModifiedAt())) {
									if (logger.isLoggable(Level.FINE))
										logger.fine("Skipped (file sizes and modified times match): " + ft);
									ft.skippedFileExists();
									engine.skipFile(ft);
									continue;
								}
								else
									if (logger.isLoggable(Level.FINEST))
										logger.finest("File skip size check failed: " + 
												newname.length() + " <> " + ft.getSize() +
												" date: " + newname.lastModified() + " <> " +  ft.getLastModifiedAt());
							}


							// Resumes only when the checkpoint's total equals the server's size
							// and the work file is exactly as long as the checkpoint position.
							// Otherwise both files are deleted and a new connection without a
							// Range header fetches the whole file. With no checkpoint both values
							// are zero, so unless the remote size is zero, a fresh connection is
							// made.
							if ((filesize == ft.getSize()) && (checkpointPosition == workfile.length())) {
								engine.filePosition(ft, checkpointPosition);
							}
							else {
								if (logger.isLoggable(Level.FINEST))
									logger.finest(toString() +	": Checkpoint does not match workfile: " +
											"cp " + filesize + " <> rem " + ft.getSize() + " or " +
											"cp " + checkpointPosition + " <> loc " + workfile.length());
								checkpointPosition = 0; 
								checkpoint.delete();
								workfile.delete();
								file = new URL(base, remotefilename);
								http = (HttpURLConnection) file.openConnection();
								http.setConnectTimeout(10000);
								http.connect();
							}

							if (logger.isLoggable(Level.FINEST))
								logger.finest(toString() +	": Seek to " + checkpointPosition + " of " + ft);

							// 1,064,960 = 1,048,576 + 16,384. A write happens once index exceeds
							// 1,048,576, so before each read index is at most 1,048,576, and a
							// 16,384-byte read at that offset still fits.
							byte[] buffer = new byte[1064960];
							is = http.getInputStream();
							workfileStream = 
								new BufferedOutputStream(new FileOutputStream(workFilename, checkpointPosition > 0));
							long totalRead = 0;
							int bytesRead = 0, index = 0;
							while(running && (bytesRead = is.read(buffer, index, 16384)) > 0) {
								engine.fileProgress(ft, bytesRead);
								index += bytesRead;

								// The checkpoint is rewritten after each flushed chunk with the
								// absolute position and the expected size, so a later attempt can
								// resume from there.
								if (index > 1048576) {
									PrintWriter checkpointWriter = new PrintWriter(checkpointFilename);
									workfileStream.write(buffer, 0, index);
									workfileStream.flush();
									totalRead += index;
									checkpointWriter.println(totalRead + checkpointPosition);
									checkpointWriter.println(ft.getSize());
									checkpointWriter.close();
									index = 0;
								}

								engine.throttle(bytesRead);
							}

							// After a shutdown, the bytes still in the buffer are not written. The
							// work file therefore ends exactly at the last checkpoint position,
							// which keeps a later resume consistent.
							if (running) {
								if (index > 0) {
									workfileStream.write(buffer, 0, index);
									workfileStream.flush();
									totalRead += index;
								}

								workfileStream.close();

								// A received length different from the expected size records a
								// checkpoint and throws. The catch below then requeues the file,
								// and the next attempt resumes with a Range request.
								if ((totalRead + checkpointPosition) != ft.getSize()) {
									PrintWriter checkpointWriter = new PrintWriter(checkpointFilename);
									checkpointWriter.println(totalRead + checkpointPosition);
									checkpointWriter.println(ft.getSize());
									checkpointWriter.close();
									throw new TransferWarning("Connection lost");
								}

								if (logger.isLoggable(Level.FINEST))
									logger.finest(toString() + ": Completed " + ft);
								//
								// delete checkpoint
								//
								checkpoint.delete();

								//
								// remove the existing destination file if it exists
								//
								newname = new File(fullfilename);
								// The existing destination file is removed before the rename,
								// because renameTo may fail when the target exists.
								if (newname.exists()) {
									if (logger.isLoggable(Level.FINEST))
										logger.finest(toString() + ": Deleting existing file " + newname.getAbsolutePath());
									newname.delete();
								}

								//
								// rename the work_file to the real file name
								//
								if (!workfile.renameTo(newname)) {
									if (logger.isLoggable(Level.FINEST))
										logger.finest(toString() + ": Could not rename " +
												workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());

									// When renameTo returns false, the work file is copied byte by
									// byte and then deleted. A failed delete only adds a warning.
									FileInputStream fis;
									FileOutputStream fos;
									try {
										fis = new FileInputStream(workfile);
										fos = new FileOutputStream(newname);
									}
									catch(IOException ie) {
										if (logger.isLoggable(Level.WARNING))
											logger.warning(toString() + ": Could not copy " +
													workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());
										engine.addWarning(new TransferWarning("Could not rename '" + 
												workfile.getAbsolutePath() + "' to '" + newname.getAbsolutePath() + "': " + ie.getMessage()));
										ft.setError(ie);
										continue;
									}

									if (logger.isLoggable(Level.FINEST))
										logger.finest(toString() + ": Copying " +
												workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());

									byte[] inbuf = new byte[8192];
									int n;
									while ((n = fis.read(inbuf)) != -1)
										fos.write(inbuf, 0, n);

									fis.close();
									fos.close();

									if (!workfile.delete()) {
										if (logger.isLoggable(Level.WARNING))
											logger.warning(toString() + ": Could not delete " + workfile.getAbsolutePath());
										engine.addWarning(new TransferWarning("Could not remove workfile '" + workfile.getAbsolutePath() + "'"));
									}
								}

								if (logger.isLoggable(Level.FINER))
									logger.finer(toString() + ": Setting last modified time of " + newname.getAbsolutePath() + 
											" to " + new Date(ft.getLastModifiedAt()) + "(" + ft.getLastModifiedAt() + ")");
								// The local file gets the server's modification time, so the skip
								// check above matches it on a later run.
								newname.setLastModified(ft.getLastModifiedAt());
								ft.setTransferred();

								engine.postFile(ft);
							}
							else
								workfileStream.close();
						}
						catch(Exception e) {
							// Streams are closed quietly, the failure is counted and the file
							// requeued. If failedAttempt throws, the file is not requeued and only
							// a warning is added.
							IOUtils.closeQuietly(is);
							IOUtils.closeQuietly(workfileStream);

							try {
								ft.failedAttempt(e);
								engine.addWarning(e);
								pendingFiles.add(ft);
							} 
							catch (Exception failed) {
								engine.addWarning(failed);
							}
						}
					}
				}
			};
			// Threads run at once; a worker that finds the queue already empty ends immediately.
			dataStreams[streamIndex].start();
		}

		// wait for all streams to complete transferring
		for(int i = 0 ; i < dataStreams.length; i++)
			if (dataStreams[i].isAlive())
				try {
					// transfer returns only after each worker has ended; an interrupted join is
					// ignored.
					dataStreams[i].join();
				}
				catch(InterruptedException discard) {
				}
	}
}
