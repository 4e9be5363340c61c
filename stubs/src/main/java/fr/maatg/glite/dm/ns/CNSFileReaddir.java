package fr.maatg.glite.dm.ns;

/**
 * Stand-in for the LFC client's directory listing entry.
 */
public class CNSFileReaddir {

	private final String path;

	private final long fileSize;

	private final boolean directory;

	private final long lastAccessTime;

	private final short fileMode;

	public CNSFileReaddir(String path, long fileSize, boolean directory, long lastAccessTime, short fileMode) {
		this.path = path;
		this.fileSize = fileSize;
		this.directory = directory;
		this.lastAccessTime = lastAccessTime;
		this.fileMode = fileMode;
	}

	public String getPath() {
		return path;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long lastAccessTime() {
		return lastAccessTime;
	}

	public short getFileMode() {
		return fileMode;
	}
}
