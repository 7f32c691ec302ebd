package unnamed;

/**
 * Receives failures, each paired with the HTTP response it concerns.
 */
public interface ErrorListener {
	/** Processes an error that occurred. */
	public void onError(Exception e, HttpResponse response);

}
