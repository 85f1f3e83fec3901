/*
 * Serves camera recordings from an FTP server. setup connects once, trying the primary host and
 * then an optional host:port fallback, and enters the recording root. After that, getCameras,
 * listDir, downloadFrameBytes and getCameraIp all move the one shared client's current remote
 * directory. Each read first runs checkConnection, directly or through changeToHourDir, which
 * probes the link and reconnects on failure. It then either climbs back to the root with
 * changeToIqlib or walks down from wherever the previous call left the client. Until setup runs,
 * ftp is null, so stop returns at once and the reads return an empty list or null.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.RemoteFile;
import com.enterprisedt.util.debug.Level;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class FTPDataProvider implements IDataProvider  {	
	/**
	 * The only client; its current remote directory carries over between calls, and the navigation
	 * helpers start from it.
	 */
	private FileTransferClient ftp;
	/**
	 * Recording root, matched case-insensitively as a suffix of the working directory to tell when
	 * navigation has reached it.
	 */
	private String recRoot = null;
	/**
	 * Chooses active (true) or passive (false) data mode in testConnectionMode; flipped after each
	 * failed connect attempt, so its value there depends on how many attempts failed.
	 */
	private boolean doActive = false;
	
	/**
	 * Throws DataBrokerSetupException, carrying the last error message, when no host connects or
	 * any step throws, including entering recRoot; on success the client sits in recRoot.
	 */
	public void setup(String server, int port, String recRoot, String altHost,
			String userName, String password) throws DataBrokerSetupException {
		boolean connected = false;
		String errorMsg = null;
		
		System.out.println("Creating FTP client");
		ftp = new FileTransferClient();
		this.recRoot = recRoot;
		try {
			System.out.println("Setting remote host");
			ftp.setRemoteHost(server);
			// A port of zero or less keeps the client's default port.
			if (port > 0) ftp.setRemotePort(port);
			ftp.setUserName(userName);
			ftp.setPassword(password);
			ftp.setTimeout(10000);
			
			Logger.log("Connecting to server " + server);
			// Turns off the FTP library's own logging; failures are reported through Logger
			// instead.
			com.enterprisedt.util.debug.Logger.setLevel(Level.OFF);
			// A null or empty server skips straight to the alternative host.
			if (server != null && server.length() > 0) {
				// Two attempts at the primary host; doActive flips after each failure, so two
				// failures leave it at its starting value.
				for (int i = 0; i < 2; i++) {
					if (!connected) {
						try {
							ftp.connect();
							connected = ftp.isConnected();
						} catch (Exception e) {
							errorMsg = e.getMessage();
							Logger.log("Exception connecting to " + server + ": " + errorMsg);
							// A forced disconnect resets the client before the next attempt, and
							// connected is re-read from the client rather than assumed false.
							ftp.disconnect(true);
							connected = ftp.isConnected();
						}
					}
					//toggle mode and try again
					if (!connected) doActive = !doActive;
				}	
			}

			if (!connected && altHost != null && altHost.length() > 0) {
				Logger.log("Connecting to " + server + " failed. Trying alternative host " + altHost);
				// altHost is either a bare host or host:port, e.g. "hostA:2121" gives host "hostA"
				// and port 2121, while "hostA" alone keeps port 21; a non-numeric port throws into
				// the outer catch and fails setup.
				int j = altHost.indexOf(":");
				int controlPort = 21;
				String publicFtpIP = null;
				if (j >= 0) {
					controlPort = Integer.parseInt(altHost.substring(j + 1, altHost.length()));
					publicFtpIP = altHost.substring(0, j);
				} else publicFtpIP = altHost;
				
				ftp.setRemoteHost(publicFtpIP);
				ftp.setRemotePort(controlPort);
				for (int i = 0; i < 2; i++) {
					try {
						ftp.connect();
						connected = ftp.isConnected();
					} catch (Exception e) {
						errorMsg = e.getMessage();
						Logger.log("Exception connecting to alternative " + server + ": " + errorMsg);
					}
					//toggle mode and try again
					if (!connected) doActive = !doActive;
				}
			}
			if (connected) {
				Logger.log("Connecting to ftp server succeeded.");
				// Later navigation assumes the client starts in recRoot; a failure here lands in
				// the outer catch and makes setup fail.
				ftp.changeDirectory(recRoot);
				
				// Its boolean result is not checked, so a failed mode test does not fail setup.
				testConnectionMode();
			}
		} catch (Exception e) {
			errorMsg = e.getMessage();
			Logger.log("Failed to connect to the ftp server. " + errorMsg);
			connected = false; // not in the recording root
		}

		if (!connected) {
			if (errorMsg == null) {
				errorMsg = "Failed connecting to the FTP server " + server;
			} else {
				errorMsg = "Failed connecting to the FTP server " + server + ": " + errorMsg;
			}
			
			throw new DataBrokerSetupException(errorMsg);
		}
	}
	
	@Override
	public void stop() {
		if (ftp == null) return;
		
		try {
			ftp.disconnect(true);
		} catch (FTPException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Probes the link by reading the remote directory; on any exception it forces a disconnect,
	 * reconnects with the client's current host settings and re-enters recRoot. It returns whether
	 * the client ended up connected, and after a reconnect the client sits in recRoot rather than
	 * its earlier directory.
	 */
	private boolean checkConnection() {
		boolean connected = false;
		try {
			ftp.getRemoteDirectory();
			connected = true;
		} catch(Exception ex) {
			Logger.log("Check FTP connection got exception " + ex.getMessage() + ". Reconnecting...");		
			if (ftp != null) {
				try {
					ftp.disconnect(true);
					ftp.connect();
					connected = ftp.isConnected();
					if (connected) ftp.changeDirectory(recRoot);
				} catch (Exception e) {
					Logger.log("Reconnection exception: " + e.getMessage());
				}
			}
		}
		return connected;
	}
	
	/**
	 * Returns the remote directory lowercased with one trailing separator removed, or null when
	 * the server call throws; callers compare it against lowercased suffixes.
	 */
	private String getWorkingDir() {
		String workingDir = null;
		try {
			workingDir = ftp.getRemoteDirectory().toLowerCase();
			if (workingDir != null) workingDir = trimEndPathSeparator(workingDir);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}
		return workingDir;		
	}
	
	/**
	 * Drops one trailing backslash or slash unless it is the first character, so "/" stays "/"
	 * while "/rec/" becomes "/rec".
	 */
	private String trimEndPathSeparator(String path) {
		String workingDir = path;
		int idxPathSeparator = -1;
		if (workingDir.endsWith("\\")) {
			idxPathSeparator = workingDir.lastIndexOf("\\");
		} else if (workingDir.endsWith("/")) {
			idxPathSeparator = workingDir.lastIndexOf("/");
		}
		
		if (idxPathSeparator > 0) {
			workingDir = workingDir.substring(0, idxPathSeparator);
		}
		
		return workingDir;
	}
	
	/**
	 * Climbs to parent directories until the working directory ends with recRoot, e.g. from
	 * "/data/rec/cam1" with recRoot "rec" one step up reaches "/data/rec". It returns false when
	 * the directory stops changing at the top, cannot be read, or a call throws, leaving the
	 * client wherever it stopped.
	 */
	private boolean changeToIqlib() {
		String workingDir = null;
		String lastDir = null;
		boolean foundIqlib = false;

		try {
			do {
				workingDir = getWorkingDir();
				if (workingDir != null) {
					if (workingDir.endsWith(recRoot.toLowerCase())) {
						foundIqlib = true;
					} else if (workingDir.equals(lastDir)) {
						break; // the top dir reached
					} else {
						lastDir = workingDir;
						ftp.changeToParentDirectory();
					}
				} else {
					break; // no working dir
				}
			} while(!foundIqlib);						
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}		
		
		return foundIqlib;
	}
	
	/**
	 * Names of the directories directly under recRoot; empty when the connection check, the climb
	 * to recRoot or the listing fails.
	 */
	public List<String> getCameras() {
		Logger.log("FTPDataProvider.getCameras");
		List<String> camList = new ArrayList<String>();
		if (!checkConnection())
			return camList;
		
		if (changeToIqlib()) {
			try {
				RemoteFile[] files = ftp.directoryList(".");
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDir()) {
						camList.add(files[i].getName());
					}
				}
			} catch (FTPException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}	
		return camList;
	}	
	
	/**
	 * Returns the subdirectories other than . and .. plus recording files (.iqrec, .iqr and their
	 * .tmp forms) in dirPath, a slash-separated path under recRoot. It returns null when the
	 * connection check fails, the target is not reached, or a server call throws.
	 */
	public List<RemoteFile> listDir(String dirPath) {
		if (!checkConnection())
			return null;

		List<RemoteFile> files = null;
		try {
			String workingDir = getWorkingDir();
			boolean inTargetDir = false;
			
			//check if already inside the target dir
			if (!workingDir.endsWith(dirPath.toLowerCase())) {
				changeToIqlib();
				
				//check path items and enter the path step by step
				String[] path = dirPath.split("/");				
				RemoteFile[] fileList = ftp.directoryList(".");

				for (int i = 0; i < path.length; i++) {
					boolean containsPathItem = false;
					for (int j = 0; j < fileList.length && !containsPathItem; j++) {
						if (fileList[j].getName().equalsIgnoreCase(path[i])) containsPathItem = true;
					}
					
					if (!containsPathItem) break;

					ftp.changeDirectory(path[i]);
					fileList = ftp.directoryList(".");
				}				
			}
			
			workingDir = getWorkingDir();
			// Listing "cam1/d1" twice in a row navigates only the first time, since the second
			// call already ends with the path.
			inTargetDir = workingDir.endsWith(dirPath.toLowerCase());

			//read all sub dirs and recording files in the target dir
			if (inTargetDir) { 
				RemoteFile[] remoteFiles = ftp.directoryList(".");
				if (remoteFiles != null) {
					files = new ArrayList<RemoteFile>();
					for (int i = 0; i < remoteFiles.length; i++) {
						// Extension tests here are case-sensitive, unlike the directory-name match
						// above.
						if ((remoteFiles[i].isDir() && 
							 !remoteFiles[i].getName().equals(".") &&
							 !remoteFiles[i].getName().equals("..")) ||
							 remoteFiles[i].getName().endsWith(".iqrec") ||
							 remoteFiles[i].getName().endsWith(".iqr") ||
							 remoteFiles[i].getName().endsWith(".iqrec.tmp") ||
							 remoteFiles[i].getName().endsWith(".iqr.tmp")) {
							files.add(remoteFiles[i]);
						}
					}						
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}
		return files;
	}	
	
	/**
	 * Sets the data mode from doActive and verifies it with a name-only listing; on failure it
	 * flips doActive and tries the other mode once. It returns whether either mode worked, and on
	 * success doActive matches the mode in use.
	 */
	private boolean testConnectionMode() {
		boolean result = false;
		for (int retry = 0; retry < 2 && !result; retry++) {
			try
			{
				if (doActive)
					ftp.setConnectionMode(FTPConnectMode.ACTIVE);
				else
					ftp.setConnectionMode(FTPConnectMode.PASV);
				
				ftp.directoryListNameOnly(".");
				
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("Test connection mode attempt " + retry + " failed. Connection mode: " + ftp.getConnectionMode() + " mode: " + e.getMessage());
				doActive = !doActive;
			}
		}
		
		Logger.log("Test connection mode result: " + result + ", mode: " + ftp.getConnectionMode());
		return result;
	}
	
	/**
	 * Moves into recRoot/camName/date/hrStr, entering only the missing trailing parts when the
	 * working directory already ends with a prefix of that path, e.g. from ".../rec/cam1/d1" only
	 * hrStr. Otherwise it climbs to recRoot first. It returns true only when the final directory
	 * ends with the full path; a failing changeDirectory returns false.
	 */
	private boolean changeToHourDir(String camName, String date, String hrStr) {
		if (!checkConnection())
			return false;
		boolean inHourDir = false;
		
		try 
		{
			String workingDir = getWorkingDir();
			
			if (workingDir.endsWith((recRoot + "/" + camName + "/" + date + "/" + hrStr).toLowerCase())) inHourDir = true;
			else if (workingDir.endsWith((recRoot + "/" + camName + "/" + date).toLowerCase())) {
				ftp.changeDirectory(hrStr);				
			} else if (workingDir.endsWith((recRoot + "/" + camName).toLowerCase())) {
				ftp.changeDirectory(date);
				ftp.changeDirectory(hrStr);
			} else if (workingDir.endsWith(recRoot.toLowerCase())) {
				ftp.changeDirectory(camName);
				ftp.changeDirectory(date);
				ftp.changeDirectory(hrStr);
			} else {
				changeToIqlib();
				ftp.changeDirectory(camName);
				ftp.changeDirectory(date);
				ftp.changeDirectory(hrStr);
			}
			
			workingDir = getWorkingDir();
			
			inHourDir = workingDir.endsWith((recRoot + "/" + camName + "/" + date + "/" + hrStr).toLowerCase());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}
		
		return inHourDir;
	}		
	
	/**
	 * Passes offset and numBytes to the client's downloadByteArray for minFileName in the hour
	 * directory; null when that directory cannot be reached or the transfer throws.
	 */
	public byte[] downloadFrameBytes(String camera, 
									String dateDir, 
									String hourDir, 
									String minFileName, 
									int offset, 
									int numBytes) {
		byte[] bytes = null;

		if (changeToHourDir(camera, dateDir, hourDir)) {
			try {
				bytes = ftp.downloadByteArray(minFileName, offset, numBytes);
			} catch (FTPException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bytes;
	}
	
	/**
	 * Climbs to recRoot, enters camName and downloads its ipaddress file, converting it with
	 * ByteConverter and trimming it; null when the check or a server call fails. The client is
	 * left inside the camera directory, and later calls navigate from there.
	 */
	public String getCameraIp(String camName) {
		if (!checkConnection())
			return null;
		
		changeToIqlib();
		
		try {
			ftp.changeDirectory(camName);
			byte[] ipBytes = ftp.downloadByteArray("ipaddress", 0);
			String ipStr = ByteConverter.BytesToString(ipBytes, 0);
			if (ipStr != null) ipStr = ipStr.trim();
			return ipStr;
		} catch (FTPException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;		
	}
}
