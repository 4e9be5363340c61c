package de.fzj.solvilia.xnjs.io;

/**
 * Stand-in for the execution engine's disk space figures of a storage.
 */
public class XnjsStorageInfo {

	private long freeSpace;

	private long totalSpace;

	private long usableSpace;

	public void setFreeSpace(long freeSpace) {
		this.freeSpace = freeSpace;
	}

	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}

	public void setUsableSpace(long usableSpace) {
		this.usableSpace = usableSpace;
	}
}
