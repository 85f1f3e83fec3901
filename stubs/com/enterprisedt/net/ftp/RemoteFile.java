/*
 * Stand-in for edtFTPj 2's com.enterprisedt.net.ftp.RemoteFile, which no
 * registry serves (only edtFTPj 1.5.3 is). One entry of a directory listing:
 * its name, whether it is a directory, and its size, as the project sets and
 * reads them.
 */
package com.enterprisedt.net.ftp;

public class RemoteFile {
	private String name;
	private boolean isDir;
	private long size;

	public RemoteFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDir() {
		return isDir;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	public long size() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return name;
	}
}
