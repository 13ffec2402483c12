package galrato.msl.datasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * dstp:// jobs against the server stand-in. DataSockets of one JVM share a connection, so the
 * other side of each exchange runs the example in a child JVM.
 */
public class DataSocketServerTest {
    /**
     * Tests that close the server themselves set this to null, so stopServer skips the wait and
     * the close.
     */
    DSServer m_pServer;
    /**
     * Every DataSocket that a test connects, each one disconnected in stopServer.
     */
    Vector m_vSockets = new Vector();

    @Before
    public void startServer() throws Exception {
        m_pServer = new DSServer();
    }

    @After
    public void stopServer() throws Exception {
        for (Object ds : m_vSockets)
            ((DataSocket) ds).disconnect();
        // lets the conf threads drop their connections
        Thread.sleep(300);
        if (m_pServer != null) {
            // The server's connection list must empty within DSWait's 10-second limit before the
            // close, so each test also checks that its sockets really left.
            DSWait.Until(() -> m_pServer.m_vConnections.isEmpty());
            m_pServer.Close();
        }
    }

    DataSocket Connect(String strItem, int iMode) {
        DataSocket ds = new DataSocket();
        m_vSockets.add(ds);
        ds.connectTo("dstp://localhost/" + strItem, iMode);
        return ds;
    }

    // Runs the example to its end and returns what it printed.
    static String Example(String... args) throws Exception {
        // Uses the java launcher of the running JVM to run the example from source against the
        // compiled classes.
        Vector command = new Vector();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(new File("target/classes").getAbsolutePath());
        command.add("examples/DataSocketExample.java");
        for (String arg : args)
            command.add(arg);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String strOut = new String(p.getInputStream().readAllBytes());
        // Fails, with the child's output as the message, unless the example exits with 0, which it
        // reaches only after its final print.
        assertEquals(strOut, 0, p.waitFor());
        return strOut;
    }

    @Test
    public void anAutoUpdateReaderGetsEachValueAsItIsWritten() throws Exception {
        // The reader connects first and waits for the server message, so both writes happen while
        // it is listening.
        DataSocket ds = Connect("auto", DSAccessModes.cwdsReadAutoUpdate);
        Vector values = new Vector();
        ds.addDSOnDataUpdatedListener(e -> {
            try {
                values.add(ds.getData().getValue());
            } catch (DSDataException ex) {
                values.add(ex);
            }
        });
        DSWait.Until(() -> ds.getLastMessage().equals("Active: Connected to DataSocket Server"));
        // A write mode sends the value once on connect, and 1.5 parses as a Double.
        Example("dstp://localhost/auto", "write", "1.5", "1");
        DSWait.Until(() -> values.size() == 1);
        // hello does not parse as a number, so it is sent as text.
        Example("dstp://localhost/auto", "writeauto", "hello", "1");
        DSWait.Until(() -> values.size() == 2);
        assertEquals("[1.5, hello]", values.toString());
    }

    @Test
    public void aPlainReaderGetsANewerValueOnUpdate() throws Exception {
        // The value is on the server before the reader connects, so the plain read gets it at
        // once.
        Example("dstp://localhost/plain", "write", "1", "1");
        // item names are not case-sensitive
        DataSocket ds = Connect("PLAIN", DSAccessModes.cwdsRead);
        DSWait.Until(() -> ds.isDataUpdated());
        assertEquals(1.0, ds.getData().getValue());
        Example("dstp://localhost/plain", "write", "2", "1");
        // A plain reader is not told of the newer value and keeps 1.0 until update asks again.
        assertEquals(1.0, ds.getData().getValue());
        ds.update();
        DSWait.Until(() -> ds.isDataUpdated());
        assertEquals(2.0, ds.getData().getValue());
    }

    @Test
    public void anArrayAndLaterValuesOfAnAutoUpdateWriterArriveUnchanged() throws Exception {
        DataSocket ds = new DataSocket();
        m_vSockets.add(ds);
        // The value is set before connecting, so the auto-update writer sends the 2x2 table on
        // connect.
        ds.getData().setValue(new Object[] {new int[] {1, 2}, new int[] {3, 4}});
        ds.connectTo("dstp://localhost/array", DSAccessModes.cwdsWriteAutoUpdate);
        // The child reads once with an empty value and a 1-second wait, and the example prints the
        // table in full.
        assertTrue(Example("dstp://localhost/array", "read", "", "1").contains("final value: [[1, 2], [3, 4]]"));
        // While connected in write auto-update mode, setValue sends the new array at once, and the
        // sleep gives it time to reach the server.
        ds.getData().setValue(new String[] {"a", "b"});
        Thread.sleep(300);
        assertTrue(Example("dstp://localhost/array", "read", "", "1").contains("final value: [a, b]"));
    }

    @Test
    public void aServerThatStopsEndsInTheErrorStatusAndAReaderConnectsAgainAfterARestart() throws Exception {
        DataSocket ds = Connect("restart", DSAccessModes.cwdsReadAutoUpdate);
        DSWait.Until(() -> ds.getLastMessage().equals("Active: Connected to DataSocket Server"));
        // Closing the server under a connected reader must drive the reader to the error status.
        m_pServer.Close();
        DSWait.Status(ds, DSStatus.cwdsConnectionError);
        assertTrue(ds.getLastMessage(), ds.getLastMessage().startsWith("Error: Data Socket Server Shutdown"));
        // A fresh server comes up, and connect must reach it without a new DataSocket.
        m_pServer = new DSServer();
        ds.connect();
        DSWait.Until(() -> ds.getLastMessage().equals("Active: Connected to DataSocket Server"));
        Example("dstp://localhost/restart", "write", "7", "1");
        DSWait.Until(() -> ds.isDataUpdated());
        assertEquals(7.0, ds.getData().getValue());
    }

    @Test
    public void aServerThatIsNotRunningEndsInTheErrorStatus() throws Exception {
        // With no server running, the connection cannot be made.
        m_pServer.Close();
        m_pServer = null;
        DataSocket ds = Connect("none", DSAccessModes.cwdsRead);
        DSWait.Status(ds, DSStatus.cwdsConnectionError);
        assertTrue(ds.getLastMessage(), ds.getLastMessage().startsWith("Error: Error Creating DataSocket Server Connection"));
    }

    @Test
    public void theThreadOfAFailedConnectionEndsOnDisconnect() throws Exception {
        m_pServer.Close();
        m_pServer = null;
        // Threads that are SocketCon instances are taken before and after the connect, so the
        // difference is the one thread this socket started.
        Set before = SocketCons();
        DataSocket ds = Connect("none", DSAccessModes.cwdsReadAutoUpdate);
        DSWait.Status(ds, DSStatus.cwdsConnectionError);
        Set mine = SocketCons();
        mine.removeAll(before);
        assertEquals(1, mine.size());
        // a value asked for after the failure is not sent, and the conf thread goes on
        ds.update();
        // The update after the failure must not end the thread; only the disconnect ends it, which
        // the wait below checks.
        Thread.sleep(300);
        ds.disconnect();
        DSWait.Until(() -> !((Thread) mine.iterator().next()).isAlive());
    }

    @Test
    public void aReaderThatDisconnectsOnItsFirstValueClosesItsSocket() throws Exception {
        Example("dstp://localhost/once", "write", "1", "1");
        DataSocket ds = new DataSocket();
        Vector cons = new Vector();
        // Runs on the SocketCon thread that delivered the value. Disconnecting here and then
        // sleeping removes the item while that thread is still busy with it.
        ds.addDSOnDataUpdatedListener(e -> {
            // the connection's thread handles the value, and the item goes while it does
            cons.add(Thread.currentThread());
            ds.disconnect();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {}
        });
        ds.connectTo("dstp://localhost/once", DSAccessModes.cwdsReadAutoUpdate);
        // Waits until the handler has run and its thread has ended, then reads that thread's
        // private m_pSocket by reflection to check that the socket is closed.
        DSWait.Until(() -> cons.size() == 1 && !((Thread) cons.get(0)).isAlive());
        Field socket = SocketCon.class.getDeclaredField("m_pSocket");
        socket.setAccessible(true);
        assertTrue(((Socket) socket.get(cons.get(0))).isClosed());
    }

    /**
     * Collects every live thread that is a SocketCon.
     */
    static Set SocketCons() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SocketCon).collect(Collectors.toSet());
    }
}
