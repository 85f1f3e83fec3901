/*
 * Implements the same provider operations over a local directory tree at recRoot, laid out as
 * camera/dateDir/hourDir/minFileName. Listings are wrapped as RemoteFile objects, and
 * InnerFileFilter limits them to directories and recording files. setup only stores the root;
 * nothing is opened until a read.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileSystemDataProvider implements IDataProvider  {
	private String recRoot;
	
	public void setup(String recRoot) {
		this.recRoot = recRoot;
	}
	
	public byte[] downloadFrameBytes(String camera, 
									String dateDir, 
									String hourDir, 
									String minFileName, 
									int offset, 
									int numBytes)
	{
		// Path segments are joined with the platform separator.
		File minFile = new File(recRoot + File.separator + camera + File.separator + dateDir + File.separator + hourDir + File.separator + minFileName);
		FileInputStream minFileStream = null;
		BufferedInputStream bStream = null;
		byte[] buffer = null;
		
		if (minFile.exists()) {
			try {
				minFileStream = new FileInputStream(minFile);	
				bStream = new BufferedInputStream(minFileStream);
				
				// wait until the whole file is available in the stream
				while (bStream.available() < minFile.length()) {
					Logger.log("Not enough bytes in stream");
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				buffer = new byte[numBytes];
				long numSkipped = bStream.skip(offset);
				// If the stream does not skip the full offset, the result is null.
				if (numSkipped == offset) {
					int bytesRead = bStream.read(buffer);
					Logger.log("FileSystemDataProvider:downloadFrameBytes. bytes read: " + bytesRead);
					if (bytesRead < numBytes) {
						buffer = null; // the file ends before the bytes asked for
					}
				} else {
					buffer = null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (minFileStream != null) {
					try {
						minFileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (bStream != null) {
					try {
						bStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return buffer;
	}

	/**
	 * Returns the first line of recRoot/camName/ipaddress, untrimmed, or null when the file is
	 * missing, empty or unreadable.
	 */
	public String getCameraIp(String camName) {
		String camIp = null;
		File ipAddr = new File(recRoot + File.separator + camName + File.separator + "ipaddress");
		if (ipAddr.exists()) {
			try {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(ipAddr));
				BufferedReader br = new BufferedReader(reader);
				try {
					camIp = br.readLine();
				} finally {
					reader.close();
					br.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return camIp;
	}
	
	/**
	 * Names of every entry under recRoot that passes InnerFileFilter, so recording files sitting
	 * there count as well as directories; empty when recRoot does not exist.
	 */
	public List<String> getCameras() {
		List<String> cameras = new ArrayList<String>();
		
		File recRootDir = new File(recRoot);
		if (recRootDir.exists()) {
			File[] camDirs = recRootDir.listFiles(new InnerFileFilter());
			for (File f: camDirs) cameras.add(f.getName());
		}
		return cameras;
	}
	
	/**
	 * Only files get a size; the list is empty rather than null when path is missing or not a
	 * directory.
	 */
	public List<RemoteFile> listDir(String path) {
		List<RemoteFile> remoteFiles = new ArrayList<RemoteFile>();
		File dir = new File(recRoot, path);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles(new InnerFileFilter());
			for (File f: files) {
				RemoteFile remoteFile = new RemoteFile(f.getName());
				remoteFile.setName(f.getName());
				remoteFile.setDir(f.isDirectory());
				if (f.isFile()) {
					remoteFile.setSize(f.length());
				}
				remoteFiles.add(remoteFile);
			}
		}
		return remoteFiles;
	}

	@Override
	public void stop() {
		
	}
	
	/**
	 * Lowercases the name first, so extensions match regardless of case.
	 */
	private class InnerFileFilter implements FileFilter {
		public boolean accept(File file) {
			String fileName = file.getName().toLowerCase();
			if (file.isDirectory() || 
				fileName.endsWith(".iqrec") ||
				fileName.endsWith(".iqr") ||
				fileName.endsWith(".iqrec.tmp") ||
				fileName.endsWith(".iqr.tmp")) return true;
			return false;
		}
	}
}
