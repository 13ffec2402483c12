/*
 * Data exception for invalid casts, built with or without a message.
 */
package galrato.msl.datasocket;

public class DSInvalidCastException extends DSDataException {
    public DSInvalidCastException () {}
    public DSInvalidCastException (String strMessage) {
        super (strMessage);
    }
}
