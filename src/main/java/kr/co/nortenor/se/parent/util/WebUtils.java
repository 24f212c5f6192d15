/*
 * Uploads one file as a multipart POST over HttpURLConnection and clears WebView session cookies.
 * The same shared instance is returned whatever context is passed. uploadFile writes the opening
 * boundary and part headers, streams the file through copy, ends the body with the closing
 * boundary and then reads the reply.
 */
package kr.co.nortenor.se.parent.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtils {
	private static final WebUtils instance = new WebUtils();

	public static WebUtils getInstance(Context context) {
		return instance;
	}

	/**
	 * 파일을 multipart/form-data 로 POST 업로드하고 응답 본문을 돌려줍니다. 연결에 실패하면 IOException.
	 */
	public String uploadFile(String url, String filePath) throws IOException {
		File file = new File(filePath);
		// The boundary comes from the current time, so each request gets its own delimiter.
		String boundary = "----parent" + System.currentTimeMillis();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		OutputStream out = conn.getOutputStream();
		InputStream in = null;
		try {
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			in = new FileInputStream(file);
			copy(in, out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
		} finally {
			StreamCloser.getInstance().closeStream(in);
			// Both streams are closed even when opening or reading the file fails.
			StreamCloser.getInstance().closeStream(out);
		}

		// 오류 응답도 본문을 그대로 돌려준다 (호출한 쪽에서 결과를 판단)
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
		try {
			if (in != null) {
				copy(in, body);
			}
		} finally {
			StreamCloser.getInstance().closeStream(in);
			conn.disconnect();
		}
		// Codes below 400 read the normal stream and others read the error stream. A null error
		// stream leaves the body empty, so an empty string is returned.
		return body.toString("UTF-8");
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * 웹뷰의 세션 쿠키를 지웁니다.
	 */
	public void clearSessionCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// Only session cookies are removed, unlike resetAppData, which also removes persistent
		// ones. flush then saves the change.
		cookieManager.removeSessionCookies(null);
		cookieManager.flush();
	}
}
