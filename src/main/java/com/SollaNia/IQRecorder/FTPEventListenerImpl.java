/*
 * Records the running byte count from the FTP client's transfer events and, when cancelling is
 * enabled, cancels all of the client's transfers once that count reaches bytesToGet.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.EventAdapter;
import com.enterprisedt.net.ftp.FileTransferClient;

public class FTPEventListenerImpl extends EventAdapter {
	private long byteCount;
	private FileTransferClient ftpClient;
	private long bytesToGet;
	private boolean enableCancel;
	
	public FTPEventListenerImpl(FileTransferClient ftp)
	{
		ftpClient = ftp;
		enableCancel = false;
	}

	public long getByteCount()
	{
		return byteCount;
	}
	
	public void setBytesToGet(long bytesToGet) {
		this.bytesToGet = bytesToGet;
	}
	
	public void setEnableCancel(boolean enable) {
		enableCancel = enable;
	}
	
	@Override
	public void bytesTransferred(String connId, String remoteFilename, long bytes)
	{
		if (bytes >= bytesToGet && enableCancel) ftpClient.cancelAllTransfers();
		byteCount = bytes;
	}
}
