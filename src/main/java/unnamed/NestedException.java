package unnamed;

import org.xmlpull.v1.XmlPullParser;

// An exception that carries the exception that caused it.
public final class NestedException extends Exception {
  public Throwable cause;
  
  public NestedException(String message, XmlPullParser reader, Throwable cause) {
    // Build the error message.
    super(
      (message == null ? "" : message + " ") +
      (reader == null ? "" : "(position:" + reader.getPositionDescription() + ") ") +
      (cause == null ? "" : "caused by: " + cause)
    );
    
    // Remember the exception that caused this one.
    this.cause = cause;
  }
  
  // Prints both a nested stack trace plus that of the current exception.
  public final void printStackTrace() {
    if (cause == null) {
      super.printStackTrace();
    } else {
      synchronized (System.err) {
        System.err.println(super.getMessage() + "; nested exception is:");
        cause.printStackTrace();
      }
    }
  }
}
