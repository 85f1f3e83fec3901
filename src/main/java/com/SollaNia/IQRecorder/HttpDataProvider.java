package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import java.util.Base64;

/**
 * Serves the single camera given to setup. Camera arguments passed to the methods are ignored.
 */
public class HttpDataProvider implements IDataProvider {
	private String camName;
	private String camDnsOrIp;
	private String userName;
	private String password;
	private boolean isStandalone;
	private static String IQRECDIR = "iqrecorder";

	protected HttpDataProvider(boolean isStandalone) {
		this.isStandalone = isStandalone;
	}

	/**
	 * Nothing to release, because each request opens and closes its own connection.
	 */
	public void stop() {
	}

	/**
	 * Download frame bytes using HTTP protocol.
	 * 
	 * @param camera
	 *            Name of the camera
	 * @param dateDir
	 *            Name of the date directory
	 * @param hourDir
	 *            Name of the hour directory
	 * @param minFileName
	 *            Name of the minute file
	 * @param offset
	 *            Offset from the beginning of the file to the requested frame
	 * @param numBytes
	 *            Number of bytes requested
	 * @return Downloaded frame bytes
	 */
	public byte[] downloadFrameBytes(String camera, String dateDir,
			String hourDir, String minFileName, int offset, int numBytes) {
		String path;
		URL url;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		byte[] buffer = null;

		try {
			// The camera argument is not used. The path is always under iqrecorder on the host
			// from setup.
			path = IQRECDIR + '/' + dateDir + '/' + hourDir + '/' + minFileName;
			// Only the offset is sent. numBytes limits what is read from the stream, not what is
			// requested.
			url = new URL(String.format("http://%s/hdisk/%s?offset=%s",
					camDnsOrIp, path, offset));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			if (isStandalone) {
				Base64.Encoder encoder = Base64.getEncoder();
				String userPw = userName + ':' + password;
				String credential = encoder.encodeToString(userPw.getBytes());
				conn.setRequestProperty("Authorization", "Basic " + credential);
			}

			conn.connect();

			inStream = conn.getInputStream();
			int bytesRead = 0;
			buffer = new byte[numBytes];
			// A read may return fewer bytes than asked, so the loop continues until numBytes are
			// filled or the stream returns -1. If the first read returns -1, the result is null. A
			// numBytes of 0 yields an empty array.
			bytesRead = inStream.read(buffer, 0, numBytes);
			int count = bytesRead;

			while ((count > 0) && (bytesRead < numBytes)) {
				count = inStream.read(buffer, bytesRead, numBytes
						- bytesRead);
				// The -1 end-of-stream value is never added to the total.
				if (count > 0) bytesRead += count;
			}
			if (bytesRead < numBytes) {
				buffer = null; // the stream ended before all bytes came
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			buffer = null;
		} catch (Exception e) {
			e.printStackTrace();
			buffer = null;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return buffer;
	}

	/**
	 * List a directory using HTTP
	 * 
	 * @param dirPath
	 *            Path of the directory to be listed
	 * @return The list of the files in the directory
	 */
	public List<RemoteFile> listDir(String dirPath) {
		List<RemoteFile> files = null;
		URL url;
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		String line;

		try {
			// The first path element is dropped and replaced with iqrecorder. For example, "/a/b"
			// splits to "", "a", "b" and gives "iqrecorder/a/b".
			String[] pathElements = dirPath.split("/");
			StringBuilder sbPath = new StringBuilder(IQRECDIR);
			for (int i = 1; i < pathElements.length; i++) {
				sbPath.append("/" + pathElements[i]);
			}

			url = new URL(String.format("http://%s/hdisk/%s", camDnsOrIp,
					sbPath.toString()));
			Logger.log("HttpDataBroker.listDir: " + url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Caching is off so that repeated listings show files that are still being written.
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);

			if (isStandalone) {
				Base64.Encoder encoder = Base64.getEncoder();
				String userPw = userName + ':' + password;
				String credential = encoder.encodeToString(userPw.getBytes());
				conn.setRequestProperty("Authorization", "Basic " + credential);
			}

			conn.connect();
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			ArrayList<String> lines = new ArrayList<String>();

			line = reader.readLine();
			while (line != null) {
				lines.add(line.trim());
				line = reader.readLine();
			}

			// Two or fewer lines, or any error before this point, returns null rather than an
			// empty list.
			if (lines.size() > 2) {
				files = new ArrayList<RemoteFile>();

				// Skip the first and the last line of the listing.
				for (int i = 1; i < (lines.size() - 1); i++) {
					line = lines.get(i);
					String name = line.substring(0, line.indexOf("</a>"));
					// Names are lowercased, so the suffix checks ignore case and the stored names
					// are lowercase.
					name = name.substring(name.lastIndexOf(">") + 1)
							.toLowerCase();
					boolean isDir = name.endsWith("/");
					RemoteFile file = null;
					String sizeStr = null;

					// Only directories and recording files are kept, including in-progress .tmp
					// files. Other entries are dropped.
					if (isDir || name.endsWith(".iqrec")
							|| name.endsWith(".iqr")
							|| name.endsWith(".iqrec.tmp")
							|| name.endsWith(".iqr.tmp")) {
						if (isDir) {
							// The trailing slash is stripped, so "10/" becomes "10".
							name = name.substring(0, name.indexOf("/"));
						}
						file = new RemoteFile(name);
						file.setName(name);
						file.setDir(isDir);
						if (!isDir) {
							// The size is the text of the line's last cell, between the final ">"
							// and "</td>". It is parsed as an int, so it must fit in 32 bits.
							sizeStr = line.substring(0, line
									.lastIndexOf("</td>"));
							sizeStr = sizeStr.substring(sizeStr.lastIndexOf(">") + 1);
							file.setSize(Integer.parseInt(sizeStr));
						}
						files.add(file);
					}
				}
				Logger.log("HttpDataProvider.ListDir. Total number of rec files:  "
						+ files.size());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return files;
	}

	/**
	 * Get the cameras of the current recorder.
	 * 
	 * @return A list of cameras.
	 */
	public List<String> getCameras() {
		List<String> cameras = new ArrayList<String>();

		// The list always has one entry, the name from setup, which is null if setup has not run.
		cameras.add(camName);
		return cameras;
	}

	public void setup(String camera, String camIp, String userName,
			String password) {
		camName = camera;
		camDnsOrIp = camIp;
		this.userName = userName;
		this.password = password;
	}

	// Get a camera's IP address or DNS name
	public String getCameraIp(String camName) {
		// The argument is ignored. Every camera maps to the single host given to setup.
		return camDnsOrIp;
	}
}
