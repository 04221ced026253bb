package transpo.system.jsmartcard;

/**
 * Thrown by the native calls of JSmartNatif when the reader or the card fails.
 */
public class JSmartException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSmartException(String message) {
		super(message);
	}
}
