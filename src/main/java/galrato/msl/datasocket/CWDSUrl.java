/*
 * Suffix and scheme names kept as string constants, for comparison with the parts of a parsed URL.
 */
package galrato.msl.datasocket;

/**
 * Each constant is a new String object, so compare it with equals; == against another string with
 * the same text is false.
 */
class CWDSUrl
{
	// Suffixes
	static final String		 kCWDS_URLS_TText = new String("ttext");
	static final String		 kCWDS_URLS_Txt = new String("txt");
	static final String		 kCWDS_URLS_HTML = new String("html");
	static final String		 kCWDS_URLS_HTM = new String("htm");
	static final String		 kCWDS_URLS_Text = new String("text");
	static final String		 kCWDS_URLS_FlexData = new String("dsd");
	static final String		 kCWDS_URLS_Link = new String("dsl");

	// Schemes
	static final String		 kCWDS_URLT_FILE = new String("file");
	static final String		 kCWDS_URLT_DSTP = new String("dstp");
	static final String		 kCWDS_URLT_HTTP = new String("http");
	static final String		 kCWDS_URLT_FTP = new String("ftp");
	
}
