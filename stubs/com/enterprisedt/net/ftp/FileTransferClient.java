/*
 * Stand-in for edtFTPj 2's com.enterprisedt.net.ftp.FileTransferClient, which
 * no registry serves. Only the members the project calls; each hands on to
 * edtFTPj 1.5.3's FTPClient, which does the FTP work.
 */
package com.enterprisedt.net.ftp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Arrays;

public class FileTransferClient {
	private FTPClient client;
	private String remoteHost;
	private int remotePort = 21;
	private String userName;
	private String password;
	private int timeout;
	private FTPConnectMode connectMode = FTPConnectMode.PASV;

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Connect to the remote host and log in.
	 */
	public synchronized void connect() throws FTPException, IOException {
		client = new FTPClient();
		client.setRemoteHost(remoteHost);
		client.setRemotePort(remotePort);
		client.setTimeout(timeout);
		client.setConnectMode(connectMode);
		client.connect();
		client.login(userName, password);
		client.setType(FTPTransferType.BINARY);
	}

	public synchronized boolean isConnected() {
		return client != null && client.connected();
	}

	/**
	 * Log out and close the connection. An immediate disconnect ignores the
	 * server's answer.
	 */
	public synchronized void disconnect(boolean immediate) throws FTPException, IOException {
		FTPClient toClose = client;
		client = null;
		if (toClose != null && toClose.connected()) {
			try {
				toClose.quit();
			} catch (IOException e) {
				if (!immediate) throw e;
			} catch (FTPException e) {
				if (!immediate) throw e;
			}
		}
	}

	public synchronized void changeDirectory(String dir) throws FTPException, IOException {
		connected().chdir(dir);
	}

	public synchronized void changeToParentDirectory() throws FTPException, IOException {
		connected().cdup();
	}

	public synchronized String getRemoteDirectory() throws FTPException, IOException {
		return connected().pwd();
	}

	/**
	 * List a directory with the details of each entry.
	 */
	public synchronized RemoteFile[] directoryList(String dir) throws FTPException, IOException, ParseException {
		FTPFile[] ftpFiles = connected().dirDetails(dir);
		RemoteFile[] files = new RemoteFile[ftpFiles.length];
		for (int i = 0; i < ftpFiles.length; i++) {
			files[i] = new RemoteFile(ftpFiles[i].getName());
			files[i].setDir(ftpFiles[i].isDir());
			files[i].setSize(ftpFiles[i].size());
		}
		return files;
	}

	public synchronized String[] directoryListNameOnly(String dir) throws FTPException, IOException {
		return connected().dir(dir);
	}

	public synchronized void setConnectionMode(FTPConnectMode mode) {
		connectMode = mode;
		if (client != null) client.setConnectMode(mode);
	}

	public FTPConnectMode getConnectionMode() {
		return connectMode;
	}

	/**
	 * Download a file from an offset to its end.
	 */
	public byte[] downloadByteArray(String remoteFileName, long offset) throws FTPException, IOException {
		return downloadByteArray(remoteFileName, offset, Long.MAX_VALUE);
	}

	/**
	 * Download numBytes of a file, starting at an offset (REST), or fewer at
	 * the end of the file.
	 */
	public synchronized byte[] downloadByteArray(String remoteFileName, long offset, long numBytes) throws FTPException, IOException {
		FTPClient ftp = connected();
		if (offset <= 0) {
			byte[] bytes = ftp.get(remoteFileName);
			return numBytes < bytes.length ? Arrays.copyOf(bytes, (int) numBytes) : bytes;
		}
		// FTPClient sends REST right before RETR only when it resumes a local file:
		// a local file of offset bytes has the server send the bytes from offset on
		File part = File.createTempFile("ftp", ".part");
		try {
			RandomAccessFile file = new RandomAccessFile(part, "rw");
			file.setLength(offset);
			file.close();
			ftp.resume();
			ftp.get(part.getPath(), remoteFileName);
			file = new RandomAccessFile(part, "r");
			byte[] bytes = new byte[(int) Math.max(0, Math.min(numBytes, file.length() - offset))];
			file.seek(offset);
			file.readFully(bytes);
			file.close();
			return bytes;
		} finally {
			part.delete();
		}
	}

	/**
	 * Stop the transfer in progress.
	 */
	public void cancelAllTransfers() {
		FTPClient ftp = client;
		if (ftp != null) ftp.cancelTransfer();
	}

	private FTPClient connected() throws FTPException {
		if (client == null) throw new FTPException("Not connected");
		return client;
	}
}
