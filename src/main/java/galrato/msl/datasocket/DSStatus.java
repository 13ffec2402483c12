/*
 * Connection status codes 1 to 4; the private constructor prevents instances.
 */
package galrato.msl.datasocket;

public class DSStatus {
    public static final int cwdsUnconnected = 1;
    public static final int cwdsConnectionActive = 2;
    public static final int cwdsConnectionIdle = 3;
    public static final int cwdsConnectionError = 4;

    private DSStatus () {}
}
