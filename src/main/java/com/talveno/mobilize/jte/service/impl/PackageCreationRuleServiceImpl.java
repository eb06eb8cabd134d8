/*
 * Decides which of a set of files and directories becomes an upload package by matching them
 * against rules read from an XML file. init parses the rules file once and keeps the root
 * element's children in ruleElements, so createPackageDefinitions only finds matches after a
 * successful init. Each candidate is tested rule by rule: a rule's first child element says
 * whether it applies to a file or a directory, and its include and exclude wildcard filters decide
 * a match. A match becomes a PackageDefinition named after the file or directory and holding it as
 * the single entry of its file list.
 */
package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.service.PackageCreationRuleService;
import com.talveno.mobilize.jte.service.PackageDefinition;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PackageCreationRuleServiceImpl implements PackageCreationRuleService {
    private static final Logger logger = Logger.getLogger(PackageCreationRuleServiceImpl.class);

    /**
     * Holds one element per rule; stays null until init parses the file, and a failed parse leaves
     * the previous value in place.
     */
    List<Element> ruleElements = null;

    /**
     * This is the same location where InitializationServiceImpl copies the platform-specific stock
     * rules during startup, so the two must stay in step.
     */
    public String getPackageCreationRulesFilePath() {
        return InitializationServiceImpl.PACKAGE_CREATION_RULES_DIRECTORY
                + File.separator + InitializationServiceImpl.PACKAGE_CREATION_RULES_XML;
    }

    /**
     * A missing or malformed file is only logged; ruleElements then keeps its earlier value, null
     * on first use, and no candidate can match.
     */
    public void init() {
        File rulesXml = new File(getPackageCreationRulesFilePath());
        SAXBuilder parser = new SAXBuilder();

        try {
            Document doc = parser.build(rulesXml);
            ruleElements = doc.getRootElement().getChildren();
        } catch (Exception e) {
            logger.error("Fail to read rules xml.", e);
        }
    }

    public List<PackageDefinition> createPackageDefinitions(
            List<File> fileOrDirectoryList) {
        List<PackageDefinition> packageDefinitions = new ArrayList<PackageDefinition>();

        if (fileOrDirectoryList != null && fileOrDirectoryList.size() > 0) {
            // Working on an array copy leaves the caller's list in its original order.
            File[] sortedFiles = fileOrDirectoryList.toArray(new File[0]);

            // sort it ascending by last modified date, oldest first
            Arrays.sort(sortedFiles, new Comparator<File>() {
                @Override
                public int compare(final File file1, final File file2) {
                    // Comparing boxed Long values avoids the overflow that subtracting two
                    // millisecond timestamps could hit; ties keep their input order because
                    // Arrays.sort on objects is stable.
                    return Long.valueOf(file1.lastModified()).compareTo(
                            Long.valueOf(file2.lastModified()));
                }
            });

            PackageDefinition packageDefinition;
            // Candidates are tried oldest first and the method returns on the first non-null
            // definition, so for two matching files modified at 100 and 200 ms only the one at 100
            // is returned.
            for (File fileOrDirectory : sortedFiles) {
                packageDefinition = createPackageDefinition(ruleElements, fileOrDirectory);
                if (packageDefinition != null) {
                    packageDefinitions.add(packageDefinition);
                    // only allow one for now
                    return packageDefinitions;
                }
            }
        }
        // Reached for null or empty input or when no candidate matches, giving an empty list
        // rather than null.
        return packageDefinitions;
    }

    /**
     * Returns the definition for the first rule whose kind and filters accept the candidate, or
     * null when no rule matches or getPackageDefinition rejects the match, such as an empty
     * directory.
     */
    private PackageDefinition createPackageDefinition(List<Element> ruleElements,
                                                      File fileOrDirectory) {
        boolean shouldProcess = false;
        PackageDefinition packageDefinition = null;

        if (ruleElements != null && ruleElements.size() > 0) {
            for (Element ruleElement : ruleElements) {
                // now we only handle file or directory, not both
                Element filesOrDirectoriesElement = (Element) ruleElement.getChildren().get(0);
                // Reset per rule so a result from an earlier rule never carries over.
                shouldProcess = false;
                if (filesOrDirectoriesElement != null) {
                    if (fileOrDirectory.isFile() && filesOrDirectoriesElement.getName().equalsIgnoreCase("file")) {
                        String fileOrDirectoryNameFiltersElementTagName = "fileNameFilters";
                        String filterElementTagName = "fileNameFilter";
                        shouldProcess = shouldProcess(fileOrDirectory, filesOrDirectoriesElement, shouldProcess, filterElementTagName, fileOrDirectoryNameFiltersElementTagName);
                    } else if (fileOrDirectory.isDirectory() && filesOrDirectoriesElement.getName().equalsIgnoreCase("directory")) {
                        String fileOrDirectoryNameFiltersElementTagName = "directoryNameFilters";
                        String filterElementTagName = "directoryNameFilter";
                        shouldProcess = shouldProcess(fileOrDirectory, filesOrDirectoriesElement, shouldProcess, filterElementTagName, fileOrDirectoryNameFiltersElementTagName);
                    }
                }

                if (shouldProcess) {
                    // The first matching rule ends the search; later rules are not evaluated.
                    packageDefinition = getPackageDefinition(fileOrDirectory);
                    break;
                }
            }
        }

        return packageDefinition;
    }

    @Override
    public PackageDefinition getPackageDefinition(File fileOrDirectory) {
        PackageDefinition packageDefinition = null;
        if (fileOrDirectory.isFile()) {
            // file package
            packageDefinition = new PackageDefinition();
            packageDefinition.setPackageName(fileOrDirectory.getName());
            List<File> files = new ArrayList<File>();
            files.add(fileOrDirectory);
            packageDefinition.setFiles(files);
        } else if (fileOrDirectory.isDirectory()) {
            if (FileUtils.listFiles(fileOrDirectory, null, true).size() > 0) {
                packageDefinition = new PackageDefinition();
                packageDefinition.setPackageName(fileOrDirectory.getName());
                List<File> files = new ArrayList<File>();
                files.add(fileOrDirectory);
                packageDefinition.setFiles(files);
            }
        }
        return packageDefinition;
    }

    @Override
    public PackageDefinition getPackageDefinitionFromPackageDirectory(File directory) {
        PackageDefinition packageDefinition = null;
        File[] filesOrDirectories = directory.listFiles();
        for (File fileOrDirectory : filesOrDirectories) {
            if (fileOrDirectory.isFile()) {
                // file package
                packageDefinition = new PackageDefinition();
                packageDefinition.setPackageName(fileOrDirectory.getName());
                List<File> files = new ArrayList<File>();
                files.add(fileOrDirectory);
                packageDefinition.getFiles().addAll(files);
            } else if (fileOrDirectory.isDirectory()) {
                if (FileUtils.listFiles(fileOrDirectory, null, true).size() > 0) {
                    packageDefinition = new PackageDefinition();
                    packageDefinition.setPackageName(fileOrDirectory.getName());
                    List<File> files = new ArrayList<File>();
                    files.add(fileOrDirectory);
                    packageDefinition.getFiles().addAll(files);
                }
            }
        }
        return packageDefinition;
    }

    /**
     * Excludes are checked before includes, so an exclude match wins: with include *.csv and
     * exclude tmp*, report.csv is accepted and tmp1.csv rejected. With no include filters, or no
     * filters element in the rule, the passed-in flag comes back unchanged.
     */
    protected boolean shouldProcess(File fileOrDirectory, Element filesOrDirectoriesElement, boolean shouldProcess, String filterElementTagName, String fileOrDirectoryNameFiltersElementTagName) {
        Element fileOrDirectoryNameFiltersElement = filesOrDirectoriesElement.getChild(fileOrDirectoryNameFiltersElementTagName);
        if (fileOrDirectoryNameFiltersElement != null) {
            List<String> includeFilterStrings = new ArrayList<String>();
            List<String> excludeFilterStrings = new ArrayList<String>();

            // populate include and exclude filter String list
            populateFilterStrings(fileOrDirectoryNameFiltersElement, includeFilterStrings, excludeFilterStrings, filterElementTagName);

            // now decide whether to include this one for processing
            if (!shouldExclude(fileOrDirectory, excludeFilterStrings)) {
                if (shouldInclude(fileOrDirectory, includeFilterStrings)) {
                    shouldProcess = true;
                }
            }
        }
        return shouldProcess;
    }

    /**
     * WildcardFileFilter matches the candidate's name, not its full path, using * and ?,
     * case-sensitive by default; one matching pattern is enough.
     */
    protected boolean shouldInclude(File fileOrDirectory, List<String> fileIncludeFilterStrings) {
        boolean inclusionFound = false;
        for (String fileIncludeFilterString : fileIncludeFilterStrings) {
            // skip the filter if it's empty; just a little protection
            if (fileIncludeFilterString.isEmpty()) {
                continue;
            }
            FileFilter fileFilter = new WildcardFileFilter(fileIncludeFilterString);
            if (fileFilter.accept(fileOrDirectory)) {
                // stop once the inclusion is found
                inclusionFound = true;
                break;
            }
        }
        return inclusionFound;
    }


    /**
     * Because matching is delegated, empty exclude patterns are skipped too, and an empty exclude
     * list excludes nothing.
     */
    protected boolean shouldExclude(File fileOrDirectory, List<String> fileExcludeFilterStrings) {
        // for now, just use the shouldInclude Method, which check if one
        // should be included. The logic is pretty much the same, if you
        // check if it matches some exclude pattern, then it should be excluded
        boolean exclusionFound = shouldInclude(fileOrDirectory, fileExcludeFilterStrings);
        return exclusionFound;
    }

    /**
     * Sorts each child whose tag matches the filter tag, ignoring case, into the include or
     * exclude list; the pattern is the element's full text as written, so surrounding whitespace
     * stays part of it.
     */
    protected void populateFilterStrings(Element fileNameFiltersElement, List<String> fileIncludeFilterStrings, List<String> fileExcludeFilterStrings, String filterElementTagName) {
        for (Element fileNameFilterElement : getElementsFromDomObject(fileNameFiltersElement)) {
            // ignore anything other than fileNameFilter or directoryNameFilter
            if (fileNameFilterElement.getName().equalsIgnoreCase(filterElementTagName)) {
                Attribute excludeAttribute = fileNameFilterElement
                        .getAttribute("exclude");
                String fileNameFilterString = fileNameFilterElement.getValue();
                // only an exclude attribute explicitly set to true makes
                // this an exclude filter; otherwise it is an include filter
                if (excludeAttribute != null
                        && excludeAttribute.getValue().equalsIgnoreCase("true")) {
                    fileExcludeFilterStrings.add(fileNameFilterString);
                } else {
                    fileIncludeFilterStrings.add(fileNameFilterString);
                }
            }
        }
    }

    /**
     * Returns the element's live child list; populateFilterStrings only reads from it.
     */
    protected List<Element> getElementsFromDomObject(
            Element directoryNameFiltersElement) {
        return directoryNameFiltersElement.getChildren();
    }

}
