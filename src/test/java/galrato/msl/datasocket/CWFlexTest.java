/*
 * Checks that a CWFlex gives back each kind of value it was built from, with the same Java type,
 * both directly and after a Write into a DataHopper-backed stream and a Read out of it. It also
 * checks that named attributes keep their values and their order. The attribute test ends by going
 * through DSData on a DataSocket, so the same rules are checked where the data socket uses the
 * flex.
 */
package galrato.msl.datasocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.Variant;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

public class CWFlexTest {
    // Sends the flex through Write and Read, as .dsd files and the server protocol do.
    static CWFlex WireCopy(CWFlex pfd) throws Exception {
        // One CWHopperIStream first takes the written bytes and then feeds them to Read, so the
        // round trip needs no file or socket.
        CWHopperIStream pStream = new CWHopperIStream(new DataHopper());
        pfd.Write(pStream);
        CWFlex pRead = new CWFlex();
        pRead.Read(pStream);
        return pRead;
    }

    /**
     * Wraps the value in a one-element array so that deepToString prints nested arrays in full. It
     * appends the class name so that a value coming back as another type, such as an Integer as a
     * Double or an int[] as a double[], fails even when it prints the same.
     */
    static String Show(Object value) {
        return Arrays.deepToString(new Object[] {value}) + " " + value.getClass().getName();
    }

    @Test
    public void valuesComeBackEqualBeforeAndAfterWriteAndRead() throws Exception {
        // Covers each scalar type, one-dimensional arrays, two-dimensional arrays as an Object[]
        // of equal rows, a three-dimensional short array, and mixed Object[] whose elements differ
        // in type, one of them nested.
        Object[] values = {
            (byte) 5, true, (short) -7, 42, 7L, 1.5f, 2.5, "text", new Time(3600000L), new Timestamp(1234567890123L),
            new byte[] {1, 2, 3}, new short[] {1, -2}, new int[] {1, 2, 3}, new long[] {4L}, new float[] {1.5f},
            new double[] {1.5, 2}, new boolean[] {true, false}, new String[] {"a", "bc"},
            new Object[] {new int[] {1, 2, 3}, new int[] {4, 5, 6}},
            new Object[] {new double[] {1, 2}, new double[] {3, 4}, new double[] {5, 6}},
            new Object[] {new boolean[] {true, false}, new boolean[] {false, false}},
            new Object[] {new String[] {"a", "b"}, new String[] {"c", "d"}},
            new Object[] {new Object[] {new short[] {1, 2}, new short[] {3, 4}}, new Object[] {new short[] {5, 6}, new short[] {7, 8}}},
            new Object[] {1, "x", 2.5},
            new Object[] {(byte) 1, "x"},
            new Object[] {true, 3},
            new Object[] {1, new Object[] {"y", 2.0}},
        };
        for (Object value : values) {
            CWFlex pfd = new CWFlex(value);
            assertEquals(Show(value), Show(pfd.GetValue()));
            assertEquals(Show(value), Show(WireCopy(pfd).GetValue()));
            // the written flex reads the same afterwards
            assertEquals(Show(value), Show(pfd.GetValue()));
        }
        // A cluster and a Variant inside a mixed array keep their values.
        CWFlex pClust = new CWFlex();
        pClust.InitCluster(new Object[] {new CWFlex(7), new CWFlex("s")});
        Variant vInt = new Variant();
        vInt.setInt(5);
        // The cluster of 7 and s comes back as the Object[] [7, s] and the Variant as its int 5,
        // so the whole prints [[1, [7, s], 5]].
        assertEquals("[[1, [7, s], 5]]", Arrays.deepToString(new Object[] {new CWFlex(new Object[] {1, pClust, vInt}).GetValue()}));
        // Text cast to bytes keeps every byte.
        Variant vText = new Variant();
        vText.setString("\u00e9");
        // Compares with getBytes in the platform charset, so a character that takes more than one
        // byte there must keep all of them.
        assertArrayEquals("\u00e9".getBytes(), VariantCast.CastVariant(vText, VariantCast.kByteArrayClass).getByteArray());
    }

    @Test
    public void namedAttributesAreSetReadAndKeptAcrossWriteAndRead() throws Exception {
        for (Object value : new Object[] {1.0, "text"}) {
            CWFlex pfd = new CWFlex(value);
            assertFalse(pfd.HasAttribute("unit"));
            pfd.SetAttribute("unit", new CWFlex("volt"));
            pfd.SetAttribute("gain", new CWFlex(2.5));
            // Setting unit a second time replaces its value but keeps its first place, so the
            // names list unit before gain.
            pfd.SetAttribute("unit", new CWFlex("amp"));
            // The same checks run on the flex itself and on its copy after Write and Read.
            for (CWFlex pCopy : new CWFlex[] {pfd, WireCopy(pfd)}) {
                assertEquals(value, pCopy.GetValue());
                assertArrayEquals(new String[] {"unit", "gain"}, pCopy.GetAttributeNames());
                assertEquals("amp", pCopy.GetAttribute("unit").GetValue());
                assertEquals(2.5, pCopy.GetAttribute("gain").GetValue());
            }
        }
        // A sub flex follows its attribute as others are added, and ends when it is deleted.
        CWFlex pfd = new CWFlex(1.0);
        // SetAttribute returns the sub flex now held under the name, and pUnit must still read
        // volt after gain is added.
        CWFlex pUnit = pfd.SetAttribute("unit", new CWFlex("volt"));
        CWFlex pGain = pfd.SetAttribute("gain", new CWFlex(2.5));
        assertEquals("volt", pUnit.GetValue());
        pfd.DeleteAttribute("gain");
        assertFalse(pGain.IsActive());
        // A name in unicode is listed, and so are the names after it.
        pfd.SetAttribute("u", new CWFlex(1)).SetAttribute(FLEXATTR.kFD_AtName, new CWFlex((Object) "u"));
        // gain was deleted above, so only unit and u are left, in the order they were set.
        assertArrayEquals(new String[] {"unit", "u"}, pfd.GetAttributeNames());

        // DSData names no attribute that is not there.
        DataSocket ds = new DataSocket();
        ds.getData().setValue(3);
        ds.getData().setAttribute("unit", "volt");
        // The second setValue changes the type from int to String, and the unit attribute set in
        // between must survive it.
        ds.getData().setValue("three");
        assertEquals("three", ds.getData().getValue());
        assertEquals("volt", ds.getData().getAttribute("unit"));
        assertNull(ds.getData().getAttribute("none"));
        assertArrayEquals(new String[] {"unit"}, ds.getData().getAttributeNames());
    }
}
