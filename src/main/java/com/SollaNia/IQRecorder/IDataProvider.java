package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.util.List;

/**
 * Interface for downloading data from a recording data source.
 * 
 */
public interface IDataProvider {
	/**
	 * Do a necessary cleanup of resources held. A derived class can extend this
	 * functionality by overriding this function.
	 */
	public void stop();

	/**
	 * Retrieves a list of remote files in a directory.
	 * 
	 * @param path
	 *            Path name of the directory to be listed.
	 * @return List of remote files under the directory.
	 */
	public List<RemoteFile> listDir(String path);

	/**
	 * Download a requested range of bytes.
	 * 
	 * @param camera
	 *            ID of the camera for the request.
	 * @param dateDir
	 *            Name of the date directory for the request.
	 * @param hourDir
	 *            Name of the hour directory for the request.
	 * @param minFileName
	 *            Name of the minute file for the request.
	 * @param offset
	 *            Beginning offset of the file for the requested range.
	 * @param numBytes
	 *            Number of bytes requested.
	 * @return Bytes in the requested range.
	 */
	public byte[] downloadFrameBytes(String camera, String dateDir,
			String hourDir, String minFileName, int offset, int numBytes);

	/**
	 * Get the cameras of the current recorder.
	 * 
	 * @return A list of cameras.
	 */
	public List<String> getCameras();

	/**
	 * Get IP address of a camera.
	 * 
	 * @param camera
	 *            ID of the camera.
	 * @return IP address of the camera.
	 */
	public String getCameraIp(String camera);
}
