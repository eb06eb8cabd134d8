/*
 * Reports for each path whether it exists, its size and timestamp, and whether it can be opened
 * and read to its end. It also compares two such snapshots, so callers can tell whether a set of
 * files changed between checks. getDirectoryContents collects the paths by walking a directory
 * tree. getPropertiesForListOfFiles turns those paths into a snapshot keyed by path for
 * compareFilePropertyHashMaps.
 */
package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.model.FileProperties;
import com.talveno.mobilize.jte.service.FileReadinessService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileReadinessServiceImpl implements FileReadinessService {

	@Override
	public FileProperties getFileProperties(File file) {
		return getFileProperties(file.getAbsolutePath());
	}

	@Override
	public FileProperties getFileProperties(String filePath) {
		FileProperties fp = new FileProperties();
		RandomAccessFile raFile = null;
		File file = new File(filePath);
		
		// Directories also pass this check and get size, timestamp and path recorded, but they
		// skip the open attempt below.
		if (file.exists()) {
			fp.setExists(true);
			fp.setSize(file.length());
			fp.setLastModified(file.lastModified());
			fp.setPathName(file.getPath());
			
			// Open the file and read past its last byte; failure marks the file as in use.
			try{
				if (file.isFile()) {
					raFile = new RandomAccessFile(file, "r");
					// A read at end of file returns -1 rather than throwing, so reaching the
					// catches means the file could not be opened or read.
					raFile.seek(raFile.length());
					raFile.read();
					fp.setEndSeekValue(raFile.length());
				}
			}		
			catch (FileNotFoundException fnf) {
				fp.setExists(false);
				fp.setInUse(true);
			}
			catch (IOException ioe) {
				fp.setInUse(true);
				fp.setExists(true);
			}		
			finally{
				try {
					if (raFile != null) {
						raFile.close();
					}
				} catch (IOException ioe1) {
					// Do nothing
				}							
			}		
		} else {
			fp.setExists(false);
		}
		
		return fp;
	}

	/**
	 * Duplicate paths in the list collapse to a single entry.
	 */
	@Override
	public Map<String, FileProperties> getPropertiesForListOfFiles(
			List<String> filePathList) {
		HashMap<String, FileProperties> fHashMap = new HashMap<String, FileProperties>();
		
		for (String filePath: filePathList) {
			fHashMap.put(filePath, getFileProperties(filePath));
		}
		
		return fHashMap;
	}

	@Override
	public Boolean compareFilePropertyHashMaps(
			Map<String, FileProperties> hashMap1,
			Map<String, FileProperties> hashMap2)
	{
		// The loops keep going after a mismatch instead of returning early. The result is true
		// only when both maps hold exactly the same keys, with values equal under
		// FileProperties.equals.
		Boolean retVal = true;
		
		// first check that every entry of hashMap1 is present in hashMap2 with equal properties
		for (String filePath: hashMap1.keySet()) {
			if (hashMap2.containsKey(filePath) == false) {
				retVal = false;
			} else {
				if (hashMap1.get(filePath).equals(hashMap2.get(filePath)) == false) {
					retVal = false;
				}
			}
		}
		
		// next determine if there are any items in hashMap2 not represented in hashMap1
		for (String filePath: hashMap2.keySet()) {
			if (hashMap1.containsKey(filePath) == false) {
				retVal = false;
			}
		}
		
		return retVal;
	}

	@Override
	public List<String> getDirectoryContents(String directoryPath) {
		List<String> foundFiles = new ArrayList<String>();
		getDirectoryContents(directoryPath, foundFiles);
		return foundFiles;
	}
	
	/**
	 * Adds the starting path before its contents, so the list includes every directory visited.
	 * listFiles returns null for a non-directory or an unreadable one, which ends the recursion
	 * there. Entries that are neither a file nor a directory are skipped.
	 */
	protected void getDirectoryContents (String containingDirectoryPath, List<String> foundFilesList) {
		File startPathFile = new File(containingDirectoryPath);
		foundFilesList.add(containingDirectoryPath);
		
		File[] foundFiles = startPathFile.listFiles();
		if (foundFiles == null) {
			return;
		}
		for (File foundFile: foundFiles) {
			if (foundFile.isDirectory()) {
				getDirectoryContents(foundFile.getAbsolutePath(), foundFilesList);
			} else if (foundFile.isFile()) {
				foundFilesList.add(foundFile.getAbsolutePath());
			}
		}	
	}
}
