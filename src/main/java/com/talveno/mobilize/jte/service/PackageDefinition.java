package com.talveno.mobilize.jte.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One package to upload: its name and the files or folders it holds.
 */
public class PackageDefinition {

	protected String packageName = null;
	protected List<File> files = new ArrayList<File>();

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}
}
