/*
 * Bundles a URL with an empty header table and a fresh response object for one request.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Contains all the information necessary to make a request to a server and
 * parse the result.
 */
public final class PageRequest
{
	public Url url;
	public Hashtable headers;
	
	public HttpResponse response;
	
	public PageRequest(Url url) {super();
		this.url = url;
		this.headers = new Hashtable();
		this.response = new HttpResponse();
	}
}
