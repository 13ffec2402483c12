/*
 * Constants for the CWDSTP protocol. They cover the TCP port, command codes 0 to 9, error codes 50
 * to 57 and packet limits. The error texts are fetched by key from DSResourceBundle when the class
 * initialises, and a key missing from the bundle yields an empty string.
 */
package galrato.msl.datasocket;

class DSProtocol {
	static final int kFD_TCPIP_PORT = 3015;

	/**
	 * Must stay above the message fields. Static initialisers run in textual order, so moving it
	 * below them would leave res null when they call getString.
	 */
	static DSResourceBundle res = DSResourceBundle.getBundle();

	// CWDSTP keywords
	static final int kCWDS_Reserved = 0;

	static final int kCWDS_SetVersion = 1;

	static final int kCWDS_Logon = 2;

	static final int kCWDS_Disconnect = 3;

	static final int kCWDS_ConnectToItem = 4;

	static final int kCWDS_DisconnectItem = 5;

	static final int kCWDS_SetValue = 6;

	static final int kCWDS_GetValue = 7;

	static final int kCWDS_ValueNotAvailable = 8;

	static final int kCWDS_LogonDone = 9;

	// Error values among the protocol (CWDSTP) keywords.
	static final int kCWDS_CantCreateItem = 50;

	static final int kCWDS_CantWriteItem = 51;

	static final int kCWDS_CantReadItem = 52;

	static final int kCWDS_IllegalItemName = 53;

	static final int kCWDS_NoMoreConnectionsAllowed = 54;

	static final int kCWDS_NoMoreItemsAllowed = 55;

	static final int kCWDS_TooManyItemWriters = 56;

	static final int kCWDS_ConnectionError = 57;

	// Miscellaneous CWDSTP values not above.

	static final int kCWDSTP_MaxPacketSize = 2000000; // 2 Megabyte

	static final int kCWDSTP_MaxPacketClustElts = 3; // max cluster elements per packet

	static final String IDS_CWDSErr_DSTPCantWrite = res
			.getString("Not_permitted_to");

	static final String IDS_CWDSErr_DSTPCantRead = res
			.getString("Not_permitted_to_read");

	static final String IDS_CWDSErr_DSTPCantCreate = res
			.getString("Not_permitted_to_create");

	static final String IDS_CWDSErr_DSTPTooManyItems = res
			.getString("Can_t_create_data");

	static final String IDS_CWDSErr_DSTPTooManyConnections = res
			.getString("Can_t_connect_to");

	static final String IDS_CWDSErr_DSTPIllegalItemName = res
			.getString("Can_t_create_item");

	static final String IDS_CWDSErr_DSTPUnexpected = res
			.getString("Can_t_connect_to_data");

	static final String IDS_CWDSErr_DSTPTooManyWriters = res
			.getString("connection_exists");
}
