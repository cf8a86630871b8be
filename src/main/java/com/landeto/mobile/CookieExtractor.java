/*
 * Callback for pulling cookies out of an HttpURLConnection after a request.
 */
package com.landeto.mobile;

import java.net.HttpURLConnection;

public interface CookieExtractor
{
	void extractCookies(HttpURLConnection conn);
}
