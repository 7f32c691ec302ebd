package unnamed;

// Creates fetchers for URLs.
public final class ConnectionFactory {
  public String userAgent;
  public String username;
  public String password;
  
  public ConnectionFactory(String userAgent, String username, String password) {
    this.userAgent = userAgent;
    this.username = username;
    this.password = password;
  }
  
  // Returns a fetcher for the specified resource.
  public final Fetcher openConnection(Url url) {
    return openConnection(url, new String());
  }
  
  // Returns a fetcher for the specified resource that sends "etag" as If-None-Match; non-HTTP URLs get an empty fetcher.
  public final Fetcher openConnection(Url url, String etag) {
    if (url.getPart(0).compareTo("http") == 0 || url.getPart(0).compareTo("https") == 0)
      return new HttpFetcher(url, userAgent, username, password, etag);
    else
      return new EmptyFetcher();
  }
}
