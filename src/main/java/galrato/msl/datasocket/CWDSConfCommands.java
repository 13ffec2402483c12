package galrato.msl.datasocket;

/*  package */ class CWDSConfCommands
{
	// Connect
	static final int kConnect = 0;
	
	// Disconnect
	static final int kDisconnect = 1;

	// Update cmd
	static final int kUpdate = 2;
}
