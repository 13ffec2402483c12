import galrato.msl.datasocket.DSAccessModes;
import galrato.msl.datasocket.DataSocket;

import java.util.Arrays;

/**
 * Connects a DataSocket to a URL, prints its status messages and data, then disconnects.
 * Usage: java -cp target/classes examples/DataSocketExample.java URL [read|readauto|write|writeauto] [VALUE] [SECONDS]
 */
public class DataSocketExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: DataSocketExample URL [read|readauto|write|writeauto] [VALUE] [SECONDS]");
            System.exit(2);
        }
        String strMode = args.length > 1 ? args[1] : "read";
        int iMode = DSAccessModes.cwdsRead;
        if (strMode.equals("readauto"))
            iMode = DSAccessModes.cwdsReadAutoUpdate;
        else if (strMode.equals("write"))
            iMode = DSAccessModes.cwdsWrite;
        else if (strMode.equals("writeauto"))
            iMode = DSAccessModes.cwdsWriteAutoUpdate;
        int iSeconds = args.length > 3 ? Integer.parseInt(args[3]) : 3;

        DataSocket ds = new DataSocket();
        ds.addDSOnStatusUpdatedListener(e -> System.out.println("status: " + ds.getLastMessage()));
        ds.addDSOnDataUpdatedListener(e -> {
            try {
                System.out.println("data: " + Show(ds.getData().getValue()));
            } catch (Exception ex) {
                System.out.println("data error: " + ex);
            }
        });

        // In a write mode the value is set first; a number where it parses as one, else text.
        if (args.length > 2 && (iMode & DSAccessModes.cwdsWrite) != 0) {
            Object value;
            try {
                value = Double.valueOf(args[2]);
            } catch (NumberFormatException ex) {
                value = args[2];
            }
            ds.getData().setValue(value);
        }

        ds.connectTo(args[0], iMode);
        Thread.sleep(iSeconds * 1000L);
        System.out.println("final status: " + ds.getStatus() + " (" + ds.getLastMessage() + ")");
        System.out.println("final value: " + Show(ds.getData().getValue()));
        ds.disconnect();
        System.exit(0);
    }

    // Prints arrays in full.
    static String Show(Object value) {
        String str = Arrays.deepToString(new Object[] {value});
        return str.substring(1, str.length() - 1);
    }
}
