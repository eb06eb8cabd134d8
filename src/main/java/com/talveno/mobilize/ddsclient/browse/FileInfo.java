/*
 * Serializable value holder for one browse result entry, filled by DdsBrowseMessage and read by
 * callers through the public getters. All setters except setFullPath are package-private, so only
 * code in this package can change an entry. Fields are boxed and stay null when a parser does not
 * set them, as with modified and isDir on DirFileSize entries.
 */
package com.talveno.mobilize.ddsclient.browse;

import java.io.Serializable;
import java.util.Date;

public class FileInfo implements Serializable {
	private String file;
    private Long size;
    private Date modified;
    private Boolean isDir;
    private String fullPath;
    private String parent;

    void setFile(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    void setSize(Long size) {
        this.size = size;
    }

    public Long getSize() {
        return size;
    }

    void setModified(Date modified) {
        this.modified = modified;
    }

    public Date getModified() {
        return modified;
    }

    void setIsDir(Boolean isDir) {
        this.isDir = isDir;
    }

    public Boolean getIsDir() {
        return isDir;
    }

    void setParent(String parent) {
        this.parent = parent;
    }

    public String getParent() {
        return parent;
    }

     public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFullPath() {
        return fullPath;
    }

    /**
     * Builds a one-line description for logs; null fields print as null and modified uses
     * Date.toString.
     */
    public String toText() {
        String text = "FileInfo(";
        text += "file=" + getFile()
                + ",size=" + getSize()
                + ",modified=" + getModified()
                + ",isDir=" + getIsDir()
                + ",parent=" + getParent()
                + ",fullPath=" + getFullPath()
                + ")";
        return text;

    }
}
