/*
 * Parses one Set-Cookie text, for the url it came from, into a name, value, domain, path and
 * secure flag. It then decides whether the cookie is sent to another url and renders it as
 * "name=value". The domain starts as the request host, and a Domain attribute replaces it only
 * when the host domain-matches that attribute.
 */
package unnamed;

public class Cookie {
	private String name = new String();
	private String value = new String();
	private String domain;
	private String path;
	private boolean secure;

	public Cookie(String setCookieText, Url url) {
		domain = url.getPart(1);
		path = null;
		secure = false;
		// Example: "sid=a=b; Path=/x; Secure" gives name "sid", value "a=b", path "/x" and secure
		// true. The first part is read as name and value only when its key is not domain, secure
		// or path.
		String[] parts = TextUtils.split(setCookieText, ";");
		for (int i=0; i<parts.length; i++) {
			String[] pair = TextUtils.split(parts[i], "=");
			String key = pair[0].trim().toLowerCase();
			if (key.compareTo("domain") == 0) {
				if (pair.length > 1) {
					String candidate = pair[1].trim();
					if (domainMatches(url.getPart(1), candidate)) domain = candidate;
				}
			} else if (key.compareTo("secure") == 0) {
				secure = true;
			} else if (key.compareTo("path") == 0) {
				if (pair.length > 1) path = pair[1];
			} else if (i == 0) {
				// The first part is the cookie's name and value; the value runs to the end of the
				// part, "=" included, and a missing "=" gives an empty value. Other attributes
				// (expires, max-age, HttpOnly ...) are not kept.
				name = pair[0].trim();
				if (pair.length > 1) {
					value = parts[i].substring(parts[i].indexOf('=') + 1);
				} else {
					value = new String();
				}
			}
		}
	}

	public String toCookieString() {
		return new StringBuffer().append(name).append("=").append(value).toString();
	}

	public String getName() {
		return name;
	}

	public boolean matches(Url url) {
		// parts: 0 scheme, 1 host, 3 path
		if ((domain == null || domainMatches(url.getPart(1), domain)) 
		&& (path == null || url.getPart(3).startsWith(path))) {
			String scheme = url.getPart(0).toLowerCase();
			// A secure cookie is sent only to https urls; the path test is a plain prefix match,
			// so path "/x" also matches "/xyz".
			if (!secure || scheme.compareTo("https") == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: host "mail.example.com" matches "example.com" or ".example.com" through the
	 * ".example.com" suffix test, while "badexample.com" does not; a host of equal length must
	 * equal the domain ignoring case, and an empty domain never matches.
	 */
	private boolean domainMatches(String host, String cookieDomain) {
		if (host == null || cookieDomain == null)
			return false;
		String d = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
		if (d.length() == 0)
			return false;
		if (host.length() == d.length())
			return host.toLowerCase().compareTo(d.toLowerCase()) == 0;
		return endsWithIgnoreCase(host, "." + d);
	}

	private boolean endsWithIgnoreCase(String text, String suffix) {
		if(text == null)
		    return false;
		    
		if(suffix.length() > text.length())
		    return false;
		    
		if(text.substring(text.length() - suffix.length()).toLowerCase().compareTo(suffix
			.toLowerCase()) == 0)
		    return true;
		else
		    return false;
	}
}
