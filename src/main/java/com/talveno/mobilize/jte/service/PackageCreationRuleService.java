/*
 * Contract for turning files into package definitions, either a batch from a list of files or a
 * single definition for a local file root or a package directory.
 */
package com.talveno.mobilize.jte.service;

import java.io.File;
import java.util.List;

public interface PackageCreationRuleService {
	public void init();
	public List<PackageDefinition> createPackageDefinitions(List<File> files);
	public PackageDefinition getPackageDefinition(File localFileRoot);
	public PackageDefinition getPackageDefinitionFromPackageDirectory(File packageDirectory);
}
