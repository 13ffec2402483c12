/*
 * Base checked exception of the package; kE_NOTIMPL is looked up from the resource bundle when the
 * class initialises.
 */
package galrato.msl.datasocket;

public class DSException extends Exception {
	static DSResourceBundle res = DSResourceBundle.getBundle();

	static final String kE_NOTIMPL = new String(res.getString("Feature_not"));

	public DSException() {
	}

	public DSException(String ExceptionMessage) {
		super(ExceptionMessage);
	}

}
