package galrato.msl.datasocket;

/* package */ class CWDPSocketConf
	extends CWDataSocketConf
{
	// Ctor - dtor
	CWDPSocketConf (DataSocket DS)
	{
		super(DS);
	}
	
	// Specific socket operations

	// Connect to the specified URI
	void	Connect(CWURL pUrl)
	{
		// Clear the ignore connection private field
		m_bIgnoreConnection = false;
		// Connecting clears the ignore flag, so state is reported again after an earlier server
		// error, and an update is expected from the new connection.
		m_bRequestUpdate = true;
	
		// Go to the connection manager to make the connection for us.
		ObjectWrapper pConItem = new ObjectWrapper(new SocketConItem());
		DataSocket.gSocketConMgr.ConnectToItem(pUrl, this, pConItem);
		
		// The wrapper is an out parameter: ConnectToItem may put a different item in it, so the
		// item is read back rather than the one created above being kept.
		m_pSocketConItem = (SocketConItem)pConItem.getValue();
	}
	
	// Disconnect ourselves from any connections we have set up
	void	Disconnect()                              
	{
		if (m_pSocketConItem!= null)
		{
			m_pSocketConItem.DisconnectConf(this);
			// Clearing the item makes a second Disconnect, and any later PreGet or PostSet, do
			// nothing.
			m_pSocketConItem = null;
		}
	}
	
	// Update connection  (callback for updates)
	void	PreGet()
	{
		if (m_pSocketConItem!= null && !m_bIgnoreConnection)
		{
			// Set before asking, so that ServerSetValue clears it when the value arrives.
			m_bRequestUpdate = true;	
			m_pSocketConItem.PreGet(this);
		}
	}
	
	// Post value to the server (real or pseudo), if connected.
	void	PostSet(CWFlex pFlex)
	{
		if (m_pSocketConItem != null && !m_bIgnoreConnection)
		{
			m_pSocketConItem.Set(pFlex, this);						
		}
	}
	
	// Sets the state of the connection - checks the ignore flag
	void	SetState(int iNewState, Exception eError, String strMsg)
	{
		if (!m_bIgnoreConnection)
			super.SetState(iNewState, eError, strMsg);
	}
	
	void	ServerSetValue(CWFlex pfd) 
	{
		m_bRequestUpdate = false;
		
		// to the dsUI - everything is the same except we are setting the value
		m_pDS.VSetFromServer(pfd, this);		
	}
	
	void	ServerReportError(int iErr) 	
	{
		String strErrStrId = null;

		boolean bIgnore = false;
		
		// if we've been told to ignore this connection (say we get multiple errors),
		// do nothing here.
		if (m_bIgnoreConnection)
			return;
		
		// Map the server error code to an error message.
		switch(iErr)
		{
		case DSProtocol.kCWDS_CantCreateItem : 
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPCantCreate; 
			break;
		
		case DSProtocol.kCWDS_CantWriteItem : 
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPCantWrite; 
			break;
		
		case DSProtocol.kCWDS_CantReadItem : 
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPCantRead; 
			break;
		
		case DSProtocol.kCWDS_IllegalItemName : 
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPIllegalItemName; 
			break;
		
		case DSProtocol.kCWDS_NoMoreConnectionsAllowed : 
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPTooManyConnections; 
			break;
		
		case DSProtocol.kCWDS_NoMoreItemsAllowed : 
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPTooManyItems; 
			break;
		
		case DSProtocol.kCWDS_TooManyItemWriters : 
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPTooManyConnections;
			break;
		
		// Any code outside 50 to 56 gets the generic unexpected-error message.
		default :
			strErrStrId = DSProtocol.IDS_CWDSErr_DSTPUnexpected; 
			break;
		}
		
		// Errors for a direction this socket doesn't use are dropped: 51 when the access mode
		// doesn't write, 52 when it doesn't read.
		int iAM = GetAccessMode();
			
		// Check for write errors when we are not writing to the server, and
		// read errors when we are not reading from the server.
		if ( (iErr == DSProtocol.kCWDS_CantWriteItem ) && !DSAccessModes.WriteFromSourceAM(iAM) )
			bIgnore = true;
		else if ( (iErr == DSProtocol.kCWDS_CantReadItem ) && !DSAccessModes.ReadFromSourceAM(iAM) )
			bIgnore = true; 

		if (!bIgnore)
		{
			// The error is reported in state 4 before the ignore flag is set, because SetState
			// drops everything once the flag is set.
			SetState(DSStatus.cwdsConnectionError, new DSServerException(strErrStrId), strErrStrId);
			
			// ignore further connections, stop the socket manager from maintaining the connection for this one
			// this prevents further changes.
			m_bIgnoreConnection = true;
			// With the flag set, anything reported while disconnecting is dropped; only Connect
			// clears the flag again.
			Disconnect();
		}								
	}
	
	boolean	UpdateRequested()
	{
		// True from Connect or PreGet until the server sends a value.
		return m_bRequestUpdate;
	}
	
		// The connection item for this LVDS
	private SocketConItem	m_pSocketConItem;
	
	// During the course of shutting down our connections, we can get errors that we
	// would like to ignore (not relay to the user).
	// This boolean is used to prevent the conf from chasing this type of error.
	private boolean m_bIgnoreConnection = false;

	private boolean m_bRequestUpdate;  
}
