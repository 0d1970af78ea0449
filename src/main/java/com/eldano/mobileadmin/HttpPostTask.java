/*
 * Sends form data to a url as an HTTP POST, builds a page from the reply and shows it, then stops
 * the splash animation. post opens the connection, sets headers (locale, colour depth, referrer,
 * session id), writes the body and reads the response. Browser checks the response, and the
 * session id and auto-logout headers are passed to the midlet. Failures go to
 * Browser.handleException, and the connection is closed in every case.
 */
package com.eldano.mobileadmin;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Display;

import admin.Url;

class HttpPostTask implements Runnable {

	private Url url;
	private Url referrer;
	private MobileAdminMidlet midlet;
	private String postData;

	public HttpPostTask(MobileAdminMidlet midlet, Url referrer,
			Url url, String data) {

		this.midlet = midlet;
		this.referrer = referrer;
		this.url = url;
		this.postData = data;
	}

	public void run() {

		// post returns null when the response check fails or an exception was handled, so no page
		// is shown then; the splash is stopped either way.
		BaseScreen page = post();

		if (page != null) {
			page.show();
		}

		Browser.getSplash().stopAnimation();
	}

	private BaseScreen post() {

		HttpConnection con = null;
		byte[] responseBody = null;
		try {

			con = (HttpConnection) Connector.open(url.toString());
			System.out.println("here1");

			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("User-Agent", "ExampleVendor/3.3.18");
			con.setRequestProperty("Accept-Language", System
					.getProperty("microedition.locale").replace('_', '-'));
			con.setRequestProperty("Content-Language", System
					.getProperty("microedition.locale").replace('_', '-'));

			// check screen depth
			con.setRequestProperty("Colors", Integer.toString(Display
					.getDisplay(midlet).numColors()));

			if (this.referrer != null) {
				con.setRequestProperty("Referer", referrer.toString());
			}
			if (Browser.sessionId != null) {
				con.setRequestProperty("X-SessionID", Browser.sessionId);
			}

			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// Uses the byte count, not the character count, so the length matches the bytes
			// out.write sends.
			con.setRequestProperty("Content-Length", ""
					+ postData.getBytes().length);

			System.out.println("here2");

			// Headers and method are set before the output stream is written, since HttpConnection
			// accepts them only while in its setup state.
			con.setRequestMethod(HttpConnection.POST);

			// send data
			OutputStream out = ((OutputConnection) con).openOutputStream();

			out.write(postData.getBytes());

			out.flush();

			out.close();

			// get the status code
			int statusCode = con.getResponseCode();

			// get the response
			responseBody = Browser.readResponseBody(con);

			System.out.println("here3");
			// check response
			if (!Browser.checkResponse(con, new String(responseBody),
					midlet, url, referrer))
				return null;

			System.out.println("here3.5");

			// check headers
			if (con.getHeaderField("X-SessionID") != null) {

				midlet.setSessionId(con.getHeaderField("X-SessionID"));
			}
			System.out.println("here4");

			// re-set autologout
			midlet.setSessionTimeout(con.getHeaderField("X-AutoLogout"));

			LengthPrefixedMessage m = null;
			String str = new String(responseBody);

			// With status 100 the body text also holds headers, so the content type and body are
			// cut out of it by hand.
			if (statusCode == 100) {

				String temp = str.substring(str.indexOf("Content-Type:"));
				// 13 is the length of "Content-Type:"; for "Content-Type: text/html\r\n" the slice
				// is " text/html", trimmed to "text/html".
				String contentType = temp.substring(13, temp.indexOf("\r\n"))
						.trim();
				m = new LengthPrefixedMessage(contentType, str.substring(
						str.indexOf("\r\n\r\n")).substring(4).getBytes());
			} else {

				String contentType = con.getHeaderField("Content-type");
				m = new LengthPrefixedMessage(contentType, responseBody);

			}

			return Browser.createPage(midlet, referrer, url, m, false, true,
					false);

		} catch (Exception ex) {

			Browser.handleException(ex, midlet, responseBody, url,
					referrer);
			return null;
		} finally {

			// con stays null if Connector.open failed; a failing close is ignored so it cannot
			// replace the result or the handled error.
			if (con != null) {

				try {

					con.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
