package unnamed;

// Used as the fetcher when a URL isn't supported.
public final class EmptyFetcher implements Fetcher {
  // Returns an empty response.
  public final Response fetch(PageNavigator progress) throws NetworkException {
    return new Response();
  }

  // Nothing to cancel.
  public final void cancel() {
  }
}
