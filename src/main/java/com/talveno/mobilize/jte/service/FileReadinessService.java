/*
 * Contract for collecting file properties for a single file or a list of names, returned as a map
 * keyed by string. It also compares two such maps and lists a directory's contents.
 */
package com.talveno.mobilize.jte.service;

import com.talveno.mobilize.jte.model.FileProperties;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface FileReadinessService {
	
	public FileProperties getFileProperties(File file);
	
	public FileProperties getFileProperties(String filename);
	
	public Map<String, FileProperties> getPropertiesForListOfFiles(List<String> files);
	
	/**
	 * Returns a Boolean object rather than a primitive, so an implementation may return null as
	 * well as true or false.
	 */
	public Boolean compareFilePropertyHashMaps(Map<String, FileProperties> filepropertyHashMap1, Map<String, FileProperties> filepropertyHashMap2);
	
	public List<String> getDirectoryContents(String directory);
}
