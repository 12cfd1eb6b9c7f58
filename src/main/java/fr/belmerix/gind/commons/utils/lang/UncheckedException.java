package fr.belmerix.gind.commons.utils.lang;

/**
 * Carries a checked exception out of a method that may not declare it.
 */
public class UncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedException(Throwable cause) {
		super(cause);
	}

}
