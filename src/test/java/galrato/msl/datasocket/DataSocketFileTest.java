/*
 * Reads and writes through DataSocket, both to files in a temporary folder and to a local HTTP
 * server. It covers .dsd files that keep a value, tab-separated text read as float columns, raw
 * text and .htm, 16-bit PCM wave files, .dsl link files, HTTP downloads with retries and
 * disconnection, fresh reads on update, and the error status and message of each failure it
 * provokes. Read and ReadError connect a new DataSocket, wait through DSWait for the idle or error
 * status, and return the value or the socket. The last test runs the example in a child JVM.
 */
package galrato.msl.datasocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSocketFileTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Writes under the folder root and replaces any earlier content, so a test can change a file
     * and then read it again.
     */
    File Write(String strName, byte[] data) throws Exception {
        File file = new File(m_folder.getRoot(), strName);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Builds the file: URL from the absolute path, the form that every file test connects to.
     */
    String Url(File file) {
        return "file:" + file.getAbsolutePath();
    }

    // Reads the URL and checks it ends idle.
    static Object Read(String strUrl) throws Exception {
        DataSocket ds = new DataSocket();
        ds.connectTo(strUrl, DSAccessModes.cwdsRead);
        DSWait.Status(ds, DSStatus.cwdsConnectionIdle);
        return ds.getData().getValue();
    }

    // Reads the URL and checks it ends in error with the message.
    static DataSocket ReadError(String strUrl, int iMode, String strMessage) throws Exception {
        DataSocket ds = new DataSocket();
        ds.connectTo(strUrl, iMode);
        DSWait.Status(ds, DSStatus.cwdsConnectionError);
        // The message must start with Error: followed by the given text; any detail after that is
        // allowed.
        assertTrue(ds.getLastMessage(), ds.getLastMessage().startsWith("Error: " + strMessage));
        return ds;
    }

    // PCM wave with the given channels and 16-bit samples, interleaved as given.
    static byte[] Wave(int iChannels, short[] samples) {
        // A 44-byte header comes before the samples: the RIFF tag and size, the WAVEfmt tag, a
        // 16-byte fmt chunk, then the data tag and its length. For 2 channels and 6 samples that
        // gives 12 data bytes, a 56-byte buffer and a RIFF size of 36 + 12 = 48.
        ByteBuffer buf = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt fields are format 1, the channel count, 8000 samples per second, 8000 times 2
        // bytes times the channel count per second, and a block of 2 bytes per channel at 16 bits
        // each.
        buf.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) iChannels).putInt(8000).putInt(16000 * iChannels)
            .putShort((short) (2 * iChannels)).putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        for (short s : samples)
            buf.putShort(s);
        return buf.array();
    }

    @Test
    public void writesAValueToADsdFileAndReadsItBackThroughDSData() throws Exception {
        File file = new File(m_folder.getRoot(), "x.dsd");
        DataSocket ds = new DataSocket();
        AtomicInteger iStatusEvents = new AtomicInteger();
        ds.addDSOnStatusUpdatedListener(e -> iStatusEvents.incrementAndGet());
        // The value is set before connectTo, so the write made on connect sends 3.25.
        ds.getData().setValue(3.25);
        ds.connectTo(Url(file), DSAccessModes.cwdsWrite);
        DSWait.Status(ds, DSStatus.cwdsConnectionIdle);
        assertEquals(3.25, Read(Url(file)));
        // Counted just before the change, so the wait below asks for exactly the two status events
        // that the update brings.
        int iSeen = iStatusEvents.get();
        // A 2x2 int table replaces the number, and update writes it to the same file in the same
        // write mode.
        ds.getData().setValue(new Object[] {new int[] {1, 2}, new int[] {3, 4}});
        ds.update();
        DSWait.Until(() -> iStatusEvents.get() == iSeen + 2);
        assertEquals("Idle: Data Written", ds.getLastMessage());

        DataSocket dsRead = new DataSocket();
        AtomicInteger iEvents = DSWait.DataEvents(dsRead);
        // No access mode is set, so connect uses the default one, and the test expects that mode
        // to read.
        dsRead.setURL(Url(file));
        dsRead.connect();
        DSWait.Status(dsRead, DSStatus.cwdsConnectionIdle);
        // A single read gives exactly one data event.
        assertEquals(1, iEvents.get());
        assertTrue(dsRead.isDataUpdated());
        Object[] rows = (Object[]) dsRead.getData().getValue();
        // Row 1 of the written table is {3, 4}, so each row kept its int[] type through the file.
        assertArrayEquals(new int[] {3, 4}, (int[]) rows[1]);
    }

    @Test
    public void readsATextTableAsColumnsInOrder() throws Exception {
        // Each line is a row and each tab starts a new column, so the three rows come back as two
        // float columns: 1, 3, 5 and 2, 4, 6.
        File file = Write("t.txt", "1\t2\n3\t4\n5\t6\n".getBytes());
        Object[] columns = (Object[]) Read(Url(file));
        assertArrayEquals(new float[] {1, 3, 5}, (float[]) columns[0], 0);
        assertArrayEquals(new float[] {2, 4, 6}, (float[]) columns[1], 0);
        // A type in brackets picks the parser.
        File dat = Write("t.dat", "7\t8\n".getBytes());
        // The [txt] suffix names the parser for the .dat file, and column 1 of its single row is
        // 8.
        columns = (Object[]) Read(Url(dat) + "[txt]");
        assertArrayEquals(new float[] {8}, (float[]) columns[1], 0);
        // Columns that the include flags leave out are skipped.
        assertArrayEquals(new Object[] {1f, 3f}, CWDataParser.ParserConvertTabbedRow("1\t2\t3", 2, new boolean[] {true, false, true}, (short) 770));
    }

    @Test
    public void readsRawTextAndWritesHtm() throws Exception {
        File file = new File(m_folder.getRoot(), "page.htm");
        DataSocket ds = new DataSocket();
        // An HTML string written in write mode lands in the file byte for byte, and a read of the
        // .htm gives back the same string rather than parsed data.
        ds.getData().setValue("<p>hi</p>");
        ds.connectTo(Url(file), DSAccessModes.cwdsWrite);
        DSWait.Status(ds, DSStatus.cwdsConnectionIdle);
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(file.toPath())));
        assertEquals("<p>hi</p>", Read(Url(file)));
        // A text shorter than the format check's peek, and one longer than a read, come whole.
        assertEquals("abc", Read(Url(Write("s.text", "abc".getBytes()))));
        // The text is 49999 ASCII a's, then a non-ASCII character, then 100 b's. The result must
        // equal the bytes decoded in one piece, so no character may be split or dropped where the
        // reads divide the file.
        byte[] big = ("a".repeat(49999) + "\u00e9" + "b".repeat(100)).getBytes();
        assertEquals(new String(big), Read(Url(Write("big.text", big))));

        // Peeked bytes are read once, in order.
        CWHopperIStream pStream = new CWHopperIStream(new DataHopper());
        // The same stream is written, peeked and then read; piRead receives each call's count and
        // is never checked.
        ObjectWrapper piRead = new ObjectWrapper(0);
        pStream.Write(new DataRef(new ObjectWrapper(new byte[] {1, 2, 3, 4}), 0), 4, piRead);
        // The peek copies four bytes into a buffer of its own and must leave all four still to be
        // read.
        pStream.Peek(new DataRef(new ObjectWrapper(new byte[4]), 0), 4, piRead);
        DataRef pRead = new DataRef(new ObjectWrapper(new byte[4]), 0);
        // Each read of 2 moves pRead's index on by 2, so the second read fills positions 2 and 3.
        // SetIndex(0) then rewinds it before the four bytes are compared.
        pStream.Read(pRead, 2, piRead);
        pStream.Read(pRead, 2, piRead);
        pRead.SetIndex(0);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, pRead.GetNBytes(4));
    }

    @Test
    public void readsAStereoWaveAsChannelRows() throws Exception {
        // Samples are interleaved left then right, so the six form three frames: channel 0 takes
        // 1, 300, -5 and channel 1 takes -2, 4000, 6.
        File file = Write("s.wav", Wave(2, new short[] {1, -2, 300, 4000, -5, 6}));
        DataSocket ds = new DataSocket();
        ds.connectTo(Url(file), DSAccessModes.cwdsRead);
        DSWait.Status(ds, DSStatus.cwdsConnectionIdle);
        Object[] channels = (Object[]) ds.getData().getValue();
        assertArrayEquals(new short[] {1, 300, -5}, (short[]) channels[0]);
        assertArrayEquals(new short[] {-2, 4000, 6}, (short[]) channels[1]);
        // The sample rate from the header is kept as an attribute of the flex under
        // kFD_AtSampleRateStr, read here through GetData.
        assertEquals(8000, ds.GetData().GetAttribute(FLEXATTR.kFD_AtSampleRateStr).GetValue());
    }

    @Test
    public void followsALinkToItsTarget() throws Exception {
        File target = Write("a.text", "linked".getBytes());
        // The .dsl file holds an [Internet Shortcut] line with the target URL on the next line,
        // each ended by CR LF.
        File link = Write("l.dsl", ("[Internet Shortcut]\r\n" + Url(target) + "\r\n").getBytes());
        DataSocket ds = new DataSocket();
        Vector messages = new Vector();
        ds.addDSOnStatusUpdatedListener(e -> messages.add(ds.getLastMessage()));
        ds.connectTo(Url(link), DSAccessModes.cwdsRead);
        DSWait.Status(ds, DSStatus.cwdsConnectionIdle);
        assertEquals("linked", ds.getData().getValue());
        // After forwarding, getActualURL reports the target rather than the link.
        assertEquals(Url(target), ds.getActualURL());
        assertTrue(messages.toString(), messages.contains("Active: Forwarding to New URL"));
    }

    @Test
    public void readsAWebUrlWithProgressAndDisconnectStopsIt() throws Exception {
        // Port 0 lets the system pick a free port, which the URLs read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with one byte after half a second, which is long enough for the socket below to
        // disconnect first.
        server.createContext("/slow.text", ex -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('s');
            ex.close();
        });
        // Every other path gets the 4-byte table 1, tab, 2, newline as UTF-8 text, with status 200
        // for .dat paths and the root and 404 for anything else.
        server.createContext("/", ex -> {
            byte[] body = "1\t2\n".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            String strPath = ex.getRequestURI().getPath();
            ex.sendResponseHeaders(strPath.endsWith(".dat") || strPath.equals("/") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // Fails to open, then breaks off, then sends the whole text.
        AtomicInteger iCalls = new AtomicInteger();
        server.createContext("/later.text", ex -> {
            int iCall = iCalls.incrementAndGet();
            // Call 1 answers 404. Call 2 answers 200 with length 0, which HttpServer sends
            // chunked, writes la and then throws before close, so the body breaks off. Call 3
            // sends the five bytes of later in full.
            ex.sendResponseHeaders(iCall == 1 ? 404 : 200, iCall == 2 ? 0 : 5);
            ex.getResponseBody().write((iCall == 2 ? "la" : "later").getBytes());
            ex.getResponseBody().flush();
            if (iCall == 2)
                throw new java.io.IOException("broken off");
            ex.close();
        });
        server.start();
        try {
            String strUrl = "http://localhost:" + server.getAddress().getPort() + "/x.dat";
            DataSocket ds = new DataSocket();
            Vector messages = new Vector();
            ds.addDSOnStatusUpdatedListener(e -> messages.add(ds.getLastMessage()));
            // The server answers 200 only to a path ending in .dat, so the [txt] suffix is not
            // part of the request; it picks the table parser.
            ds.connectTo(strUrl + "[txt]", DSAccessModes.cwdsRead);
            DSWait.Status(ds, DSStatus.cwdsConnectionIdle);
            assertEquals("Idle: Download Complete", ds.getLastMessage());
            // The progress message counts the four body bytes.
            assertTrue(messages.toString(), messages.contains("Active: Downloaded 4 bytes"));
            assertArrayEquals(new float[] {2}, (float[]) ((Object[]) ds.getData().getValue())[1], 0);
            // The same HTTP URL fails in write mode with Error Writing Data.
            ReadError(strUrl + "[txt]", DSAccessModes.cwdsWrite, "Error Writing Data");
            // Without a type in the URL, the Content-Type picks the parser; the host needs no
            // slash after it.
            assertEquals("1\t2\n", Read("http://localhost:" + server.getAddress().getPort()));
            // A URL without a scheme splits at the first slash into the host and a path that has
            // lost its leading slash.
            CWURL pUrl = new CWURL("www.example.com/x.txt");
            assertTrue(pUrl.SplitUrl());
            assertEquals("www.example.com", pUrl.m_strHost);
            assertEquals("x.txt", pUrl.m_strPath);

            // A download that failed is tried again on update.
            DataSocket dsLater = ReadError("http://localhost:" + server.getAddress().getPort() + "/later.text", DSAccessModes.cwdsRead, "Error Establishing URL Stream");
            // The first call's 404 gave Error Establishing URL Stream. Each update sends a new
            // request, so the second one breaks off with Error Reading Data and the third ends
            // idle with the whole text.
            dsLater.update();
            DSWait.Until(() -> dsLater.getLastMessage().startsWith("Error: Error Reading Data"));
            dsLater.update();
            DSWait.Status(dsLater, DSStatus.cwdsConnectionIdle);
            assertEquals("later", dsLater.getData().getValue());

            // A disconnected download no longer reports.
            DataSocket dsSlow = new DataSocket();
            AtomicInteger iEvents = DSWait.DataEvents(dsSlow);
            dsSlow.connectTo("http://localhost:" + server.getAddress().getPort() + "/slow.text", DSAccessModes.cwdsRead);
            // At 100 ms the server is still inside its 500 ms sleep, so disconnect comes before
            // any byte arrives.
            Thread.sleep(100);
            dsSlow.disconnect();
            // Disconnect clears the actual URL at once, before the download thread has ended.
            assertEquals("", dsSlow.getActualURL());
            // 800 ms is past the server's reply, so a late answer would have fired a data event by
            // now.
            Thread.sleep(800);
            assertEquals(0, iEvents.get());
            assertEquals(DSStatus.cwdsUnconnected, dsSlow.getStatus());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateReadsAChangedFileAgain() throws Exception {
        File file = Write("u.text", "one".getBytes());
        DataSocket ds = new DataSocket();
        AtomicInteger iEvents = DSWait.DataEvents(ds);
        AtomicInteger iRemoved = new AtomicInteger();
        DSOnDataUpdatedListener listener = e -> iRemoved.incrementAndGet();
        ds.addDSOnDataUpdatedListener(listener);
        ds.connectTo(Url(file), DSAccessModes.cwdsRead);
        DSWait.Until(() -> iEvents.get() == 1);
        // The file is overwritten with new text, and update reads it again and fires a second data
        // event.
        Write("u.text", "two".getBytes());
        ds.update();
        DSWait.Until(() -> iEvents.get() == 2);
        assertEquals("two", ds.getData().getValue());

        // A removed listener hears no more.
        ds.removeDSOnDataUpdatedListener(listener);
        // After the removal, the third update still counts on iEvents but not on iRemoved, which
        // stays at 2.
        ds.update();
        DSWait.Until(() -> iEvents.get() == 3);
        assertEquals(2, iRemoved.get());
    }

    @Test
    public void harmlessMistakesEndInTheErrorStatus() throws Exception {
        // Each call provokes one failure and checks the message it leads to: a missing file, a URL
        // with no scheme, an anchor on a file URL, a word in a numeric table, a wave that is not
        // PCM, an unknown extension, and writes to .txt and .xyz.
        ReadError(Url(new File(m_folder.getRoot(), "missing.txt")), DSAccessModes.cwdsRead, "Cannot open file for reading");
        ReadError("no colon here", DSAccessModes.cwdsRead, "Error Parsing URL");
        ReadError(Url(Write("a.htm", "x".getBytes())) + "#part", DSAccessModes.cwdsRead, "Error in URL Anchor");
        // The word in column 2 fails the float parse, and getLastError keeps the
        // NumberFormatException.
        DataSocket ds = ReadError(Url(Write("bad.txt", "1\tword\n".getBytes())), DSAccessModes.cwdsRead, "Error Parsing Data");
        assertTrue(ds.getLastError() instanceof NumberFormatException);
        byte[] notPcm = Wave(1, new short[] {1});
        // Byte 20 is the format field that Wave sets to 1, after the 4-byte RIFF tag, the 4-byte
        // size, the 8-byte WAVEfmt tag and the 4-byte chunk size. Any other value there makes the
        // file not PCM.
        notPcm[20] = 3;
        ds = ReadError(Url(Write("f.wav", notPcm)), DSAccessModes.cwdsRead, "Error Parsing Data");
        assertTrue(ds.getLastError() instanceof DSInvalidDataFormatException);
        ds = ReadError(Url(Write("x.xyz", "data".getBytes())), DSAccessModes.cwdsRead, "Error Determining Data Format");
        assertTrue(ds.getLastError() instanceof DSInvalidDataFormatException);
        // Writing a .txt table fails with a cause whose message is Feature not implemented.
        ds = ReadError(Url(new File(m_folder.getRoot(), "w.txt")), DSAccessModes.cwdsWrite, "Error Writing Data");
        assertEquals("Feature not implemented", ds.getLastError().getMessage());
        ds = ReadError(Url(new File(m_folder.getRoot(), "w.xyz")), DSAccessModes.cwdsWrite, "Error Determining Data Format");
        // The pause gives any later status time to arrive, and the check shows that the error
        // message is still the last one.
        Thread.sleep(300);
        assertTrue(ds.getLastMessage(), ds.getLastMessage().startsWith("Error: Error Determining Data Format"));
    }

    @Test
    public void aResourceFileWhoseLastKeyHasNoValueStillLoads() throws Exception {
        // The properties file goes in the temporary folder, which is the child's working
        // directory, and its last line is a key with an empty value.
        Write("Res.properties", "#messages\nData_Read=Data Read\nEmpty=\n".getBytes());
        File file = Write("r.text", "read".getBytes());
        // Runs the example in read mode with an empty value and a 1-second wait, and the read must
        // still complete and print its result.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
            new File("examples/DataSocketExample.java").getAbsolutePath(), Url(file), "read", "", "1")
            .directory(m_folder.getRoot()).redirectErrorStream(true).start();
        String strOut = new String(p.getInputStream().readAllBytes());
        assertTrue(strOut, strOut.contains("final value: read"));
    }
}
