package unnamed;

// Thrown when the server rejects the username or password.
public final class AuthException extends Exception {
  public AuthException(String message) {
    super(message);
  }
}
