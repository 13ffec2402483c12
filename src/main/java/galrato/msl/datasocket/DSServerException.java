/*
 * Package exception for server errors, built with or without a message.
 */
package galrato.msl.datasocket;

public class DSServerException extends DSException {
    public DSServerException () {}
    public DSServerException (String strMessage) {
        super (strMessage);
    }
}
