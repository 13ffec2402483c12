package galrato.msl.datasocket;

/* private */ class CWDSNoneConf
	extends CWDataSocketConf
{						
	// Ctor and dtor
	CWDSNoneConf(DataSocket DS)
	{
		super(DS);
		
		// Get rid of the download thread
		
		Commands.SendMessage(new CWMessage(CWDSConfCommands.kDisconnect));
		// Sends command 1, then waits for this conf's thread to end; an interrupt silently ends
		// the wait.
		try
		{
			join();
		}
		catch (InterruptedException e)
		{}
	}
							
	// Post value to the server (real or pseudo), if connected.
	void	PostSet(CWFlex pCWFlex)
	{
		// This conf has no source, so reaching set or get fails the assertion.
		Assertion.Assert(false);
	}
	
	// Update connection
	void	PreGet()
	{
		Assertion.Assert(false);
	}
		
	// Specific socket functions
 							
	// Disconnect
	void	Disconnect(){}
 							
	// Connect to the specified URI
	void	Connect(CWURL pURL){}
}
