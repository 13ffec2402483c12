/*
 * Holds the status texts that connection objects pass to SetState alongside each state change.
 * Each text is looked up once from the shared resource bundle when the class is first used, and
 * from then on it keeps that value.
 */
package galrato.msl.datasocket;

/* private */ class CWDSStateMsg
{						
    /**
     * This must stay declared above the messages: static fields initialise in textual order, and
     * every message below reads it.
     */
    static DSResourceBundle res = DSResourceBundle.getBundle();

	static final String kCWDS_StateMsg_ParsingURL = new String(res.getString("Parsing_URL"));
	static final String kCWDS_StateMsg_ErrParsingURL = new String(res.getString("Error_Parsing_URL"));
	static final String kCWDS_StateMsg_ErrInURLAnchor = new String(res.getString("Error_in_URL_Anchor"));
	static final String kCWDS_StateMsg_ErrOutOfMemory = new String(res.getString("Error_Out_of_Memory"));
	static final String kCWDS_StateMsg_ErrNotALink = new String(res.getString("Error_Not_a_Link"));
	static final String kCWDS_StateMsg_ConnectingToURL = new String(res.getString("Connecting_to_URL"));
	/**
	 * Reported while a writable URL connection is opened to check for a link before any data is
	 * streamed.
	 */
	static final String kCWDS_StateMsg_CheckingForLink = new String(res.getString("Checking_for_Link"));
	static final String kCWDS_StateMsg_Downloading = new String(res.getString("Downloading"));
	static final String kCWDS_StateMsg_DownloadComplete = new String(res.getString("Download_Complete"));
	static final String kCWDS_StateMsg_ErrDownloadingData = new String(res.getString("Error_Downloading"));
	/**
	 * Reported when opening the URL connection or its input stream fails, not when reading the
	 * body afterwards.
	 */
	static final String kCWDS_StateMsg_ErrorGetUrlStream = new String(res.getString("Error_Establishing"));
	static final String kCWDS_StateMsg_ConnectingToDSS = new String(res.getString("Connecting_to_DSS"));
	static final String kCWDS_StateMsg_ConnectedToDSS = new String(res.getString("Connected_to_DSS"));
	static final String kCWDS_StateMsg_ErrDSSConnectionCreate = new String(res.getString("Error_Creating_DSS"));
	static final String kCWDS_StateMsg_ErrDSSConnectionLost = new String(res.getString("Error_DSS_Connection"));
	static final String kCWDS_StateMsg_ErrDSSShutDown = new String(res.getString("Error_DSS_Shut_Down"));
	static final String kCWDS_StateMsg_ReadingData = new String(res.getString("Reading_Data"));
	static final String kCWDS_StateMsg_WritingData = new String(res.getString("Writing_Data"));	
	static final String kCWDS_StateMsg_DataRead = new String(res.getString("Data_Read"));
	static final String kCWDS_StateMsg_DataWritten = new String(res.getString("Data_Written"));
	/**
	 * Reported both for a failed read of a downloaded body and for any exception while parsing a
	 * file.
	 */
	static final String kCWDS_StateMsg_ErrReadingData = new String(res.getString("Error_Reading_Data"));
	/**
	 * Also reported when a URL stream connection is asked to post a value, which it cannot do.
	 */
	static final String kCWDS_StateMsg_ErrWritingData = new String(res.getString("Error_Writing_Data"));
	static final String kCWDS_StateMsg_ErrOpeningFileRead = new String(res.getString("Error_Cannot_open_read"));
	static final String kCWDS_StateMsg_ErrOpeningFileWrite = new String(res.getString("Error_Cannot_open_write"));
	/**
	 * Reported for a parse failure after a URL download; file parse failures report the
	 * reading-data text instead.
	 */
	static final String kCWDS_StateMsg_ErrParsingData = new String(res.getString("Error_Parsing_Data"));
	static final String kCWDS_StateMsg_ForwardingToNewURL = new String(res.getString("Forwarding_to_New_URL"));
	static final String kCWDS_StateMsg_ErrDeterminingDataFormat = new String(res.getString("Error_Determining"));
}
