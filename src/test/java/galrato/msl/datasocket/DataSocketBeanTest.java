/*
 * Checks DataSocket as a JavaBean. The tests cover the status-updated flag that getStatus clears,
 * Java serialization of a bean set to connect on its own, and the BeanInfo that introspection
 * finds, with its sorted property, method and event names and both color icons.
 */
package galrato.msl.datasocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSocketBeanTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void aStatusChangeSetsTheStatusUpdatedFlagAndReadingTheStatusClearsIt() throws Exception {
        DataSocket ds = new DataSocket();
        assertFalse(ds.isStatusUpdated());
        // A URL with no scheme fails while connectTo runs, so the error status is already there,
        // with no wait.
        ds.connectTo("no colon here", DSAccessModes.cwdsRead);
        assertTrue(ds.isStatusUpdated());
        // getStatus is the read that clears the flag, so the next check sees it false.
        assertEquals(DSStatus.cwdsConnectionError, ds.getStatus());
        assertFalse(ds.isStatusUpdated());
    }

    @Test
    public void aSavedBeanWithAutoConnectReadsItsUrlWhenReadBack() throws Exception {
        File file = m_folder.newFile("saved.htm");
        Files.write(file.toPath(), "saved".getBytes());
        DataSocket ds = new DataSocket();
        ds.setURL("file:" + file.getAbsolutePath());
        ds.setAccessMode(DSAccessModes.cwdsRead);
        // With autoConnect true, the restored copy is expected to start its own read, because the
        // test never calls connect on it.
        ds.setAutoConnect(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(ds);

        DataSocket restored = (DataSocket) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(restored.isAutoConnect());
        assertEquals(ds.getURL(), restored.getURL());
        // The read runs on another thread, so the test waits for the idle status before it takes
        // the value.
        DSWait.Status(restored, DSStatus.cwdsConnectionIdle);
        assertEquals("saved", restored.getData().getValue());
    }

    /**
     * Sorting makes each check independent of the order in which Introspector lists the features.
     */
    static String[] Names(FeatureDescriptor[] features) {
        String[] names = new String[features.length];
        for (int i = 0; i < features.length; i++)
            names[i] = features[i].getName();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void beanInfoDescribesThePropertiesMethodsEventsAndIcons() throws Exception {
        BeanInfo info = Introspector.getBeanInfo(DataSocket.class);
        assertArrayEquals(new String[] {"URL", "accessMode", "autoConnect", "data", "dataUpdated", "lastError", "status", "statusUpdated"},
            Names(info.getPropertyDescriptors()));
        assertArrayEquals(new String[] {"connect", "connectTo", "disconnect", "update"}, Names(info.getMethodDescriptors()));
        assertArrayEquals(new String[] {"DSOnDataUpdated", "DSOnStatusUpdated"}, Names(info.getEventSetDescriptors()));
        // ImageIcon waits for the image to load.
        assertEquals(16, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_16x16)).getIconWidth());
        assertEquals(32, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_32x32)).getIconWidth());
    }
}
