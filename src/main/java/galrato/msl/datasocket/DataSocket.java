/*
 * A bean that connects to a data URL, holds the latest data in a CWFlex and reports state and data
 * changes to listeners. connectTo stores the mode and URL, then _ConnectTo drops the current conf,
 * parses the URL, picks a conf class from m_strAM and queues a priority connect message to it.
 * Confs call back through the V-prefixed methods, which ignore any conf that is no longer m_pConf;
 * detached confs are pointed at the shared kDetachedDataSocket. SetState builds the last message
 * and fires status listeners, and SetFromServer either follows a forward link or stores the flex
 * and fires data listeners.
 */
package galrato.msl.datasocket;

import java.beans.Beans;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JSlider;

public class DataSocket implements Serializable {
    final static boolean kDebugBean = false;
    static final DSResourceBundle res = DSResourceBundle.getBundle ();

    static String kSerialFileName = new String ("DataSocket.ser");

    /**
     * DetachConf rebinds detached confs to this shared socket, so their later callbacks no longer
     * reach the socket they left.
     */
    static DataSocket kDetachedDataSocket = new DataSocket ();
    static boolean m_bDebug = false;

    static SocketConMgr gSocketConMgr = new SocketConMgr ();

    /**
     * Localized texts carried by the exceptions that SetState records for URL and link errors.
     */
    static String kErrorParsingUrl = new String (res.getString ("Error_Parsing_Url"));
    static String kNotALink = new String (res.getString ("Not_a_link"));
    static String kInvalidAccessMode = new String (res.getString ("Invalid_Access_Mode"));
    static final long serialVersionUID = 348766823746876L;

    // control variables
    private transient String data;
    private transient String m_strLastMessage;
    private String m_strUrl;
    private transient String m_strActualURL;
    private transient String status, lastError;
    private transient Vector dataSocketEventsListeners;
    private transient Vector DSOnDataUpdatedListeners;
    private transient Vector DSOnStatusUpdatedListeners;
    private transient boolean m_bDataUpdated = false, m_bStatusUpdated = false;
    private boolean m_bAutoConnect = false;
    private transient int m_iState = DSStatus.cwdsUnconnected;
    private transient boolean m_bConnecting = false, m_bReconnect = false;
    private int m_iAccessMode = DSAccessModes.cwdsRead;
    private transient CWFlex m_pfd;
    private transient Exception m_eLastError;
    private transient CWDataSocketConf m_pConf;
    private transient CWURL m_cwURL;
    private transient DSData m_pDSData;

    JSlider jSlider1;
    /**
     * The slider is created through Beans.instantiate with this class's loader; if that fails, the
     * constructor prints the error and construction goes on.
     */
    private void jbInit () throws Exception {
        jSlider1 = (JSlider)Beans.instantiate(getClass().getClassLoader(),
            JSlider.class.getName());
    }

    public DataSocket () {
        m_strLastMessage = new String ("");
        m_strUrl = new String ("");

        // The flex must exist before DSData, which wraps both this socket and that flex. m_pConf
        // stays null, so Update does nothing until a first connect.
        m_pfd = new CWFlex ();
        m_pfd.Init(0);

        m_pDSData = new DSData (this, m_pfd);
        m_pConf = null;
        try {
        jbInit ();
        }
        catch (Exception ex) {
                ex.printStackTrace ();
        }

    }

    public synchronized void connect () {
        connectTo (m_strUrl, m_iAccessMode);
    }

    /**
     * Passing true installs a none conf and reports the unconnected state to status listeners.
     */
    public synchronized void disconnect () {
        this.Disconnect (true);
    }

/*
        Connect the data socket to the URL, giving it the specified access mode.
*/

    public synchronized void connectTo (String Url, int AccessMode) {
        boolean     bHasPrivilege = false;      // check for access privilege
        // setAccessMode silently keeps the old mode when the new one is invalid or the connection
        // is active, so the connect below may run with the previous mode.
        setAccessMode (AccessMode);

        m_strUrl = Url;
        this._ConnectTo(Url);
    }

    public synchronized void update () {
        Update ();
    }

    /**
     * Only m_strUrl, m_bAutoConnect and m_iAccessMode are written. The constructor does not run on
     * reading, so readObject sets up the rest as it does, and connects when autoConnect is set.
     */
    private void writeObject (ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject ();
    }

    private void readObject (ObjectInputStream s) throws ClassNotFoundException, IOException {
        s.defaultReadObject ();
        m_strLastMessage = new String ("");
        m_iState = DSStatus.cwdsUnconnected;
        m_pfd = new CWFlex ();
        m_pfd.Init(0);
        m_pDSData = new DSData (this, m_pfd);
        // The listener vectors are transient and still null here, so the status changes from this
        // connect reach no listener.
        if (m_bAutoConnect)
            connect ();
    }

    public synchronized void setAccessMode (int newAccessMode) {
        // When the mode is valid, the GetStatus call clears m_bStatusUpdated, even if the change
        // is then refused because the connection is active.
        if (DSAccessModes.ValidAM (newAccessMode) && (this.GetStatus() != DSStatus.cwdsConnectionActive)) {
            m_iAccessMode = newAccessMode;
        }
    }

    public synchronized int getAccessMode () {
        return (m_iAccessMode);
    }

    public synchronized DSData getData () {
        return (m_pDSData);
    }

    public synchronized String getLastMessage() {
        return (this.m_strLastMessage);
    }

    public synchronized void setURL (String newURL) {
        this.m_strUrl = newURL;
    }

    public synchronized String getURL () {
        return (m_strUrl);
    }

    public synchronized String getActualURL () {
        return m_strActualURL;
    }

    public synchronized boolean isDataUpdated () {
        return (this.m_bDataUpdated);
    }

    public synchronized int getStatus () {
        return (this.GetStatus ());
    }

    public synchronized void setAutoConnect (boolean newAutoConnect) {
        m_bAutoConnect = newAutoConnect;
    }

    public synchronized boolean isAutoConnect () {
        return (this.m_bAutoConnect);
    }

    public synchronized Exception getLastError () {
        return (this.m_eLastError);
    }

    /**
     * Returns the status-updated flag. Reading the status through getStatus or GetStatus clears it.
     */
    public synchronized boolean isStatusUpdated () {
        return (m_bStatusUpdated);
    }

    /**
     * Returns the same flex that SetFromServer reinitializes, without taking the socket's lock.
     */
    CWFlex GetData () {
        return (m_pfd);
    }

    synchronized void Update () {
        // nothing to update before the first connect
        if (this.m_pConf != null)
            this.m_pConf.Commands.SendMessage (new CWMessage (CWDSConfCommands.kUpdate));
    }

    // Tells the DataSocket the client has accessed the data flex in some way.
    // Clears the updated flag when the access mode has either of the bits 2 or 4 set.
    synchronized void DataAccessed () {
        if ( (this.m_iAccessMode & DSAccessModes.cwdsRWModeMask) != 0) {
            this.m_bDataUpdated = (false);
            }
    }

    /**
     * Returns the state of the DataSocket. This will be one of the following:
     * unconnected, active, idle or error.
     */
    synchronized int GetStatus () {
	this.m_bStatusUpdated = (false);
	return (m_iState);
        }


    /**
     * The fields are set before the message is built and the listeners fire, so a listener calling
     * getLastMessage or getLastError sees the new values; listeners run while this socket's lock
     * is held. An unknown state leaves strState null, so the message begins with "null". For
     * example, the error state with str "x" and exception e gives "<Error text> x e".
     */
    synchronized void SetState (int iNewState, Exception eError, String str) {
        this.m_iState = iNewState;
        this.m_bStatusUpdated = (true);
        this.m_eLastError = eError;
        String  strState = null;
        switch (iNewState) {
            case DSStatus.cwdsUnconnected: {
                strState = new String (res.getString ("Unconnected_"));
                break;
                }
    
            case DSStatus.cwdsConnectionActive: {
                strState = new String (res.getString ("Active_"));
                break;
                }
    
            case DSStatus.cwdsConnectionIdle: {
                strState = new String (res.getString ("Idle_"));
                break;
                }
    
            case DSStatus.cwdsConnectionError: {
                strState = new String (res.getString ("Error_"));
                break;
                }
            default:
                break;
        }
    
        if (eError != null) {
            this.m_strLastMessage = new String (strState + " " + str + " " + eError);
        } else {
            this.m_strLastMessage = new String (strState + " " + str);
        }
        this.fireDSOnStatusUpdated(new DSOnStatusUpdatedEvent(this));
}
    /*
    Sets the state of the DS to the new state, if pConf is the current conf.
    */
    synchronized void VSetState (int iNewState, Exception eError, String str, CWDataSocketConf pConf) {
        if (pConf != m_pConf)
            return;
        this.SetState (iNewState, eError, str);
    }

    /**
     * A stale conf gets 0, and the status-updated flag is left as it is.
     */
    synchronized int VGetStatus (CWDataSocketConf pConf) {
        if (pConf != m_pConf)
            return (0);
        return (this.GetStatus ());
    }

    /**
     * Not synchronized itself; it runs under the lock held by its callers connectTo and
     * SetFromServer.
     */
    void _ConnectTo (String strURL) {
        m_bConnecting = true;
        m_bReconnect = true;
        m_bDataUpdated = false;


        while (m_bReconnect) {
            /*
                Disconnect any current connection first.
            */
            if (m_pConf != null) {
                // Passing false sends the disconnect and detaches the conf without installing a
                // none conf, since a new conf is created below.
                this.Disconnect (false);
            }
    
            m_cwURL = new CWURL (strURL);
    
            /*
            Parse the URL,  initialize the State data.
            */
            boolean bGoodUrl = false;
            // Any exception from SplitUrl counts as a bad URL.
            try {
                bGoodUrl = m_cwURL.SplitUrl ();
            }
            catch (Exception e) {
                bGoodUrl = false;
            }
    
            if (!bGoodUrl)
                m_cwURL.ResetNull ();
    
            /* Currently anchors aren't supported. */
            if ( (m_cwURL.m_strSection.length () != 0))
                bGoodUrl = false;
    
    
            // A bad URL or one with a section gets CWDSNoneConf, m_strAM equal to "file" gets
            // CWDSFileConf, "dstp" gets CWDPSocketConf, and any other value gets CWDPStreamConf.
            // compareTo is case-sensitive, so "FILE" takes the last branch.
            if (!bGoodUrl) {
                m_pConf = new CWDSNoneConf (this);
            }
            else if (m_cwURL.m_strAM.compareTo("file") == 0) {
                m_pConf = new CWDSFileConf (this);
            }
            else if (m_cwURL.m_strAM.compareTo ("dstp") == 0) {
                 m_pConf = new CWDPSocketConf(this);
            }
            else
            {
                m_pConf = new CWDPStreamConf (this);
            }
    
            /* Set the state accordingly. */
            if (bGoodUrl) {
                // m_strActualURL is recorded only for a usable URL. The two error branches below
                // separate a URL with a section from one that failed to parse, and both report
                // cwdsConnectionError.
                this.m_strActualURL = strURL;
                this.SetState (DSStatus.cwdsConnectionActive, null, CWDSStateMsg.kCWDS_StateMsg_ParsingURL);
            } else if (m_cwURL.m_strSection.length() > 0)
                this.SetState (DSStatus.cwdsConnectionError, new DSInvalidDataFormatException (
                                DataSocket.kErrorParsingUrl), CWDSStateMsg.kCWDS_StateMsg_ErrInURLAnchor);
            else
                this.SetState (DSStatus.cwdsConnectionError, new DSInvalidDataFormatException (
                                DataSocket.kErrorParsingUrl), CWDSStateMsg.kCWDS_StateMsg_ErrParsingURL);
    
            /*Send the URL to the conf, then send it the connect message ahead of other messages.*/
            if (m_pConf != null) {
                m_pConf.SetConnect (m_cwURL, this.m_iAccessMode);
                this.m_pConf.Commands.SendPriorityMessage (new CWMessage (CWDSConfCommands.kConnect));
                }
            // Clearing the flag ends the loop after one connect attempt per call; a forward link
            // starts another attempt through SetFromServer.
            this.m_bReconnect = (false);
            }
        }

    synchronized void OnDataUpdated () {
        // Listeners fire on every call, even when the flag was already set and DataAccessed has
        // not yet cleared it.
        if (m_bDataUpdated == false) {
            m_bDataUpdated = (true);
            }
        fireDSOnDataUpdated (new DSOnDataUpdatedEvent (this));
    }

    synchronized void SetFromServer (CWFlex pFlex) {
        boolean     bTreatAsLink = false;

        // Links are followed unless the access mode forbids it, and only a non-null flex carrying
        // the forward-URL attribute counts as a link.
        if (!DSAccessModes.DontFollowLinksAM (this.m_iAccessMode)) {
            if ( (pFlex != null)) {
                if (pFlex.HasAttribute (fd.kFD_At_ForwardURL))
                    bTreatAsLink = true;
                }
            }
    
        if (bTreatAsLink) {
            this.SetState (DSStatus.cwdsConnectionActive, null, CWDSStateMsg.kCWDS_StateMsg_ForwardingToNewURL);
            // The new URL comes from the flex, and connecting to it disconnects the conf that
            // delivered it. m_strUrl is not changed, so getURL keeps the original URL while
            // getActualURL reports the forwarded one.
            String  strNewUrl = pFlex.GetVString();
            this._ConnectTo(strNewUrl);
        }
        else if (DSAccessModes.ReadFromSourceAM(m_iAccessMode)) {
            // In read modes the stored flex is reinitialized from the received one; in any other
            // mode a non-link is reported as an error.
            this.m_pfd.Init(pFlex);
            this.OnDataUpdated ();
        } else
            this.SetState (DSStatus.cwdsConnectionError, new DSInvalidDataFormatException (
                                DataSocket.kNotALink), CWDSStateMsg.kCWDS_StateMsg_ErrNotALink);
    }

    /**
     * Data from a conf that is no longer current is dropped.
     */
    synchronized void VSetFromServer (CWFlex Data, CWDataSocketConf pConf) {
        if (pConf != m_pConf)
            return;
        this.SetFromServer (Data);
    }

    /**
     * A stale conf gets null instead of the flex.
     */
    synchronized CWFlex VGetFlex (CWDataSocketConf pConf) {
        if (pConf != m_pConf)
            return (null);
        return (m_pfd);
    }

    void Disconnect (boolean bConnectToNone) {
        // Cleared first, so getActualURL returns an empty string from here on.
        this.m_strActualURL = new String ("");

        if (m_pConf != null) {
            // The priority send puts the disconnect ahead of queued work, and detaching afterwards
            // makes the old conf's later V-calls fail the identity check.
            this.m_pConf.Commands.SendPriorityMessage (new CWMessage (CWDSConfCommands.kDisconnect));
            this.DetachConf ();
            }

        // note, we must detach the conf before connecting to a new conf.
        if (bConnectToNone) {
            // The none conf is bound to the detached socket, so its callbacks go there and not to
            // this socket; m_pConf stays non-null, so Update still sends to it.
            m_pConf = new CWDSNoneConf (DataSocket.kDetachedDataSocket);
            this.SetState (DSStatus.cwdsUnconnected, null, (""));
            }
        }

    void DetachConf () {
        // Requires a non-null m_pConf; both callers check before calling.
        this.m_pConf.SetDataSocket (DataSocket.kDetachedDataSocket);
        this.m_pConf = null;
        }

    /*
	Removes a DSOnDataUpdated listener from this Data Socket object.
    */
        
    synchronized public void removeDSOnDataUpdatedListener(DSOnDataUpdatedListener l) {
        // Copy-on-write: add and remove replace the vector with an edited clone, so a fire loop
        // holding the old vector is not disturbed. Removing a listener that is not present does
        // nothing.
        if (DSOnDataUpdatedListeners != null && DSOnDataUpdatedListeners.contains(l)) {
            Vector v = (Vector) DSOnDataUpdatedListeners.clone();
            v.removeElement(l);
            DSOnDataUpdatedListeners = v;
        }
    }
        
    /*
	Adds a DSOnDataUpdated listener to this Data Socket object.
    */
        
    synchronized public void addDSOnDataUpdatedListener(DSOnDataUpdatedListener l) {
        // The first add creates a vector of capacity 2, and a listener already present is not
        // added twice.
        Vector v = DSOnDataUpdatedListeners == null ? new Vector(2) : (Vector) DSOnDataUpdatedListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            DSOnDataUpdatedListeners = v;
        }
    }
        
    protected void fireDSOnDataUpdated(DSOnDataUpdatedEvent e) {
        if (m_bDebug) {
            System.out.println("On Data Update Event Fired");
        }
                
        // The vector reference is read once and that snapshot is walked; if no listener was ever
        // added, the field is null and nothing fires. Listeners run on the caller's thread.
        if (DSOnDataUpdatedListeners != null) {
            Vector listeners = DSOnDataUpdatedListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((DSOnDataUpdatedListener)listeners.elementAt(i)).DSOnDataUpdated(e);
        }
    }

    /*
	Removes a DS Status Changed listener from this Data Socket object.
    */
        
    synchronized public void removeDSOnStatusUpdatedListener(DSOnStatusUpdatedListener l) {
        if (DSOnStatusUpdatedListeners != null && DSOnStatusUpdatedListeners.contains(l)) {
            Vector v = (Vector) DSOnStatusUpdatedListeners.clone();
            v.removeElement(l);
            DSOnStatusUpdatedListeners = v;
        }
    }
        
        
    /*
	Adds a DS Status Changed listender to this Data Socket object.
    */
    synchronized public void addDSOnStatusUpdatedListener(DSOnStatusUpdatedListener l) {
        // Uses the same copy-on-write scheme as the data-updated listeners.
        Vector v = DSOnStatusUpdatedListeners == null ? new Vector(2) : (Vector) DSOnStatusUpdatedListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            DSOnStatusUpdatedListeners = v;
        }
    }
        
    /**
	Fires the DSOnStatusUpdated events should they exist.
    */

    protected void fireDSOnStatusUpdated(DSOnStatusUpdatedEvent e) {
        if (m_bDebug) {
            System.out.println("DS On Status Changed Event Fired");
        }
        
        // Walks a snapshot as fireDSOnDataUpdated does; SetState calls it while holding the
        // socket's lock.
        if (DSOnStatusUpdatedListeners != null) {
            Vector listeners = DSOnStatusUpdatedListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((DSOnStatusUpdatedListener)listeners.elementAt(i)).DSOnStatusUpdated(e);
        }
    }

}
