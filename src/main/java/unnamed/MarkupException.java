package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * An exception that provides information on a parse error,
 * including the position in the stream where the problem originated.
 *
 */
public final class MarkupException extends Exception {

    /**
     * The exception that is the cause of this error exception, if any.
     */
    public Throwable cause = null;

    /**
     * MarkupException constructor.
     *
     * @param message the detail message, or null.
     * @param parser the parser whose position the error is at,
     * or null if the position is unknown.
     * @param cause the cause, kept in the cause field, or null if the
     * cause is nonexistent or unknown.
     */
    public MarkupException(String message, XmlPullParser parser,
            Throwable cause) {
        super((message == null ? "" : message + " ")
                + (parser == null ? "" : "(position:" + parser.getPositionDescription() + ") ")
                + (cause == null ? "" : "caused by: " + cause));
        this.cause = cause;
    }

    /**
     * Prints the composite message and the embedded stack trace
     * to the standard error stream System.err.
     */
    public final void printStackTrace() {
        if (this.cause == null) {
            super.printStackTrace();
            return;
        }

        synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            this.cause.printStackTrace();
        }
    }
}
