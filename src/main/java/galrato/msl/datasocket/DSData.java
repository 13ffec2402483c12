package galrato.msl.datasocket;

import com.borland.dx.dataset.Variant;

/**
 * The data of a DataSocket: its value and named attributes, held in the DataSocket's flex.
 * Each value access tells the DataSocket that its data was accessed.
 */
public class DSData {
    private DataSocket m_pDS;
    private CWFlex m_pfd;

    DSData (DataSocket pDS, CWFlex pfd) {
        m_pDS = pDS;
        m_pfd = pfd;
    }

    /**
     * Returns the value as plain Java objects (String, Double, int[], Object[] of columns...).
     */
    public Object getValue () throws DSDataException {
        m_pDS.DataAccessed ();
        synchronized (m_pfd) {
            return (m_pfd.GetValue ());
        }
    }

    /**
     * Gives the data the value with its own type; attributes stay. In write auto-update mode,
     * while connected to a URL, the value is sent at once.
     */
    public void setValue (Object value) throws DSDataException {
        Variant Val = new Variant ();
        Val.setObject (value);
        synchronized (m_pfd) {
            m_pfd.Init (Val);
        }
        m_pDS.DataAccessed ();
        String strURL = m_pDS.getActualURL ();
        if (m_pDS.getAccessMode () == DSAccessModes.cwdsWriteAutoUpdate
                && strURL != null && strURL.length () > 0)
            m_pDS.update ();
    }

    /**
     * Returns the named attribute's value, or null where there is none.
     */
    public Object getAttribute (String strName) throws DSDataException {
        synchronized (m_pfd) {
            if (!m_pfd.HasAttribute (strName))
                return (null);
            return (m_pfd.GetAttribute (strName).GetValue ());
        }
    }

    public void setAttribute (String strName, Object value) throws DSDataException {
        synchronized (m_pfd) {
            m_pfd.SetAttribute (strName, new CWFlex (value));
        }
    }

    public String[] getAttributeNames () {
        synchronized (m_pfd) {
            return (m_pfd.GetAttributeNames ());
        }
    }
}
