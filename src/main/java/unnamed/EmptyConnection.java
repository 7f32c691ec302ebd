/*
 * Implements Requester without any network access: each request ignores its navigator and yields a
 * new HttpResponse, and close does nothing.
 */
package unnamed;

// Returns empty results
public final class EmptyConnection implements Requester {

	public final HttpResponse request(PageNavigator requestor) throws CreateUserException {
		return new HttpResponse();
	}

	public final void close() {
	}

}
