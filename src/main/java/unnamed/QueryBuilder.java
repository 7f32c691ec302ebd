/*
 * Builds a url-encoded query of name=value pairs joined by "&", and withQuery attaches it to a
 * url. With params b=2, "page?x=1" becomes "page?x=1&b=2" and "page" becomes "page?b=2".
 */
package unnamed;

public class QueryBuilder {
	private StringBuffer buffer;

	public QueryBuilder() {
		buffer = new StringBuffer();
	}
	
	/**
	 * Copies the text, so later appends to either builder leave the other unchanged.
	 */
	public QueryBuilder(QueryBuilder other) {
		buffer = new StringBuffer(other.buffer.toString()); 
	}

	public void appendParam(String name, String value) {
		if (buffer.length() > 0) buffer.append("&");
		TextUtils.appendUrlEncoded(buffer, name);
		buffer.append("=");
		TextUtils.appendUrlEncoded(buffer, value);
	}

	public String build() {
		return buffer.toString();
	}
	
	public String withQuery(String url) {
		String q = build();
		if (q.length() <= 0) return url;
		else if (url.indexOf('?') >= 0)
			return new StringBuffer().append(url).append("&").append(q).toString();
		else
			return new StringBuffer().append(url).append("?").append(q).toString();
	}
}
