/*
 * Package exception for invalid data formats, built with or without a message.
 */
package galrato.msl.datasocket;

public class DSInvalidDataFormatException extends DSException {
    public DSInvalidDataFormatException () {}
    public DSInvalidDataFormatException (String strMessage) {
        super (strMessage);
    }
}
