/*
 * Stand-in for edtFTPj 2's com.enterprisedt.net.ftp.EventAdapter, which no
 * registry serves: the transfer callback that FTPEventListenerImpl overrides,
 * doing nothing unless overridden.
 */
package com.enterprisedt.net.ftp;

public class EventAdapter {
	public void bytesTransferred(String connId, String remoteFilename, long bytes) {
	}
}
