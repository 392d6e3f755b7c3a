package app.http;

// Name/value list of an HttpFetcher request: the form parameters or the request headers.

import app.map.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public final class ParamList {
	public final ArrayList<NameValuePair> entries;

	public ParamList(int capacity) {
		this.entries = new ArrayList<>(capacity);
	}

	/** name=value pairs, URL-encoded in UTF-8 and joined with '&'; a null value is sent empty. */
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair pair : entries) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Example: a=1, b=null, c="x y" gives "a=1&b=&c=x+y".
				sb.append(URLEncoder.encode(pair.name, "UTF-8")).append('=');
				if (pair.value != null) {
					sb.append(URLEncoder.encode(pair.value, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
