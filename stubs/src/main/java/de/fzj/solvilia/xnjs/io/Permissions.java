package de.fzj.solvilia.xnjs.io;

/**
 * Stand-in for the execution engine's owner permissions of a file.
 */
public class Permissions {

	private boolean readable;

	private boolean writable;

	private boolean executable;

	public boolean isReadable() {
		return readable;
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}
}
