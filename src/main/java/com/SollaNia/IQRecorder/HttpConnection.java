package com.SollaNia.IQRecorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import java.util.Base64;

// HTTP connection utilities
public class HttpConnection {
	/**
	 * Get an attribute
	 * 
	 * @param camDnsOrIp
	 *            IP address or DNS name of the camera
	 * @param oid
	 *            OID of the attribute
	 * @param username
	 *            User name of the camera
	 * @param password
	 *            Password of the camera
	 * @return The attribute value
	 */
	public static String getOid(String camDnsOrIp, String oid, String username,
			String password) {
		// oid is inserted as given, so it must already be valid query text.
		String urlStr = String.format("http://%s/get.oid?%s", camDnsOrIp, oid);
		String response = getHttpResponse(urlStr, username, password);

		// The lowercased copy is used only to find the tags in any case. The indexes are then
		// applied to the original text.
		String lowerResponse = (response != null) ? response.toLowerCase() : null; // the tags in any case

		if ((lowerResponse != null) && lowerResponse.contains("<xmp>")
				&& lowerResponse.contains("</xmp>")) {
			// The text between the first <xmp> and the first </xmp> is returned. Without both tags
			// the whole body is returned, and null if the request failed.
			int startIndex = lowerResponse.indexOf("<xmp>") + "<xmp>".length();
			int endIndex = lowerResponse.indexOf("</xmp>");
			response = response.substring(startIndex, endIndex);
		}

		return response;
	}

	/**
	 * Set an attribute
	 * 
	 * @param camDnsOrIp
	 *            IP address or DNS name of the camera
	 * @param typeAndStyle
	 *            Type and style part of the OID parameter
	 * @param oid
	 *            OID of the attribute
	 * @param value
	 *            The attribute value
	 * @param userName
	 *            User name of the camera
	 * @param password
	 *            Password of the camera
	 * @return True if the attribute was set successfully. Otherwise false.
	 */
	public static boolean setOid(String camDnsOrIp, String typeAndStyle,
			String oid, String value, String userName, String password) {
		boolean result = false;
		// Only value is URL-encoded (UTF-8). For example, "a b" becomes "a+b". typeAndStyle and
		// oid go in raw.
		String urlStr = String.format("http://%s/set.oid?Oid%s%s=%s",
				camDnsOrIp, typeAndStyle, oid, URLEncoder.encode(value, StandardCharsets.UTF_8));
		String response = getHttpResponse(urlStr, userName, password);

		// Success means a non-null response that does not contain "error" in any case.
		if ((response != null) && !response.toLowerCase().contains("error")) {
			result = true;
		} else if ((response != null) && response.contains("<xmp>")
				&& response.contains("</xmp>")) {
			int startIndex = response.indexOf("<xmp>") + "<xmp>".length();
			int endIndex = response.indexOf("</xmp>");
			response = response.substring(startIndex, endIndex);
		}

		return result;
	}

	/**
	 * Issue a Http command to get a response.
	 * 
	 * @param urlStr
	 *            The Url string to be sent over.
	 * @param userName
	 *            The username to access camera.
	 * @param password
	 *            The password to access camera.
	 * @return The text response on the http request. Return null on errors.
	 */
	private static String getHttpResponse(String urlStr, String userName,
			String password) {
		String response = null;
		String line;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		BufferedReader reader;

		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			// Basic auth is sent only when both credentials are non-null. getBytes uses the
			// platform default charset.
			if ((userName != null) && (password != null)) {
				Base64.Encoder encoder = Base64.getEncoder();
				String userPw = userName + ':' + password;
				String credential = encoder.encodeToString(userPw.getBytes());
				conn.setRequestProperty("Authorization", "Basic " + credential);
			}

			conn.connect();

			inStream = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inStream));

			StringBuilder sb = new StringBuilder();
			// readLine drops line terminators, so the lines are joined with no separator.
			line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}

			response = sb.toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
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

		return response;
	}
}
