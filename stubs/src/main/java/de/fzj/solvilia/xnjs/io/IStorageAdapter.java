package de.fzj.solvilia.xnjs.io;

import de.fzj.solvilia.xnjs.ems.ExecutionException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the execution engine's storage interface, with the operations a storage adapter offers.
 */
public interface IStorageAdapter {

	XnjsFile[] ls(String base) throws ExecutionException;

	XnjsFile[] ls(String base, int offset, int limit, boolean filter) throws ExecutionException;

	void mkdir(String dir) throws ExecutionException;

	void cp(String source, String target) throws ExecutionException;

	void rename(String source, String target) throws ExecutionException;

	void rmdir(String dir) throws ExecutionException;

	void rm(String file) throws ExecutionException;

	InputStream getInputStream(String resource) throws ExecutionException;

	OutputStream getOutputStream(String resource) throws ExecutionException;

	OutputStream getOutputStream(String resource, boolean append) throws ExecutionException;

	void chmod(String file, Permissions perm) throws ExecutionException;

	void chmod2(String file, ChangePermissions[] changes, boolean recursive) throws ExecutionException;

	void chgrp(String file, String group, boolean recursive) throws ExecutionException;

	void setfacl(String file, boolean recursive, ChangeACL[] acls, boolean inherit) throws ExecutionException;

	XnjsFile[] find(String base, FileFilter options, int offset, int limit) throws ExecutionException;

	XnjsStorageInfo getAvailableDiskSpace(String path);

	String getFileSeparator() throws ExecutionException;

	String getFileSystemIdentifier();

	String getStorageRoot();

	void setStorageRoot(String root);

	String getUmask();

	void setUmask(String umask);

	boolean isACLSupported(String path) throws ExecutionException;

	XnjsFileWithACL getProperties(String path) throws ExecutionException;
}
