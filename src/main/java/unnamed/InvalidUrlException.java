package unnamed;

// Thrown when a URL is invalid.
public final class InvalidUrlException extends Exception {
  public InvalidUrlException(String message) {
    super(message);
  }
}
