/*
 * Checked exception for data errors, a DSException carrying an optional message.
 */
package galrato.msl.datasocket;

public class DSDataException extends DSException {
	public DSDataException() {
	}

	public DSDataException(String ExceptionMessage) {
		super(ExceptionMessage);
	}
}
