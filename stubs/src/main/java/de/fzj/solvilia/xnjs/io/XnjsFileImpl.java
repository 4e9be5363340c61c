package de.fzj.solvilia.xnjs.io;

import java.util.Calendar;

/**
 * Stand-in for the execution engine's file description.
 */
public class XnjsFileImpl implements XnjsFileWithACL {

	private String path;

	private long size;

	private boolean directory;

	private Calendar lastModified;

	private String unixPermissions;

	private Permissions permissions;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public Calendar getLastModified() {
		return lastModified;
	}

	public void setLastModified(Calendar lastModified) {
		this.lastModified = lastModified;
	}

	public String getUNIXPermissions() {
		return unixPermissions;
	}

	public void setUNIXPermissions(String unixPermissions) {
		this.unixPermissions = unixPermissions;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}
}
