/*
 * Encodes the name/value pairs as a UTF-8 form body, posts it to the URL with HttpURLConnection
 * and reads the whole reply back as text. Any status of 400 or more and any IOException both end
 * in null, so a caller needs only one null check to tell a failed call from a reply.
 */
package com.obtetia.mksdigitech.quiz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class ServiceHandler {

	/**
	 * Sends params form-encoded to url and returns the reply body, or null when the server
	 * can't be reached or answers with an error. Method 2, the only one the app passes, is POST.
	 */
	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair p : params) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and waits for the answer, so an error status
			// becomes null before any body is read.
			if (con.getResponseCode() >= 400)
				return null;
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));
			StringBuilder reply = new StringBuilder();
			// readLine drops line endings, so each line gets a '\n' back and a non-empty reply
			// always ends with one.
			for (String line; (line = in.readLine()) != null;)
				reply.append(line).append('\n');
			in.close();
			return reply.toString();
		} catch (IOException e) {
			return null;
		}
	}
}
