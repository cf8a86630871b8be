/*
 * Holds the parts of an outgoing HTTP request: target URL, body text and content type. The
 * constructor defaults the content type to UTF-8 HTML. Subclasses read the protected url and
 * postData fields directly.
 */
package com.landeto.mobile;

public class HttpRequest {
  public static final String CONTENT_TYPE_TEXT_HTML = "text/html; charset=utf-8";

  public static final String CONTENT_TYPE_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

  public String contentType;

  /**
   * Stays null until setPostData is called.
   */
  protected String postData = null;

  protected String url = null;

  public HttpRequest() {
    // Set some defaults
    contentType = CONTENT_TYPE_TEXT_HTML;
  }

  public void setURL(String s) {
    url = s;
  }

  public void setPostData(String s) {
    postData = s;
  }

  public String getURL() {
    return url;
  }

  public String getPostData() {
    return postData;
  }
}
