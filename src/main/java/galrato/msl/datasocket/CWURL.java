/*
 * Splits a raw URL string into access method, host, path, section and suffix fields. The
 * constructor stores the text and blanks the parts with ResetNull. SplitUrl then fills them in
 * this order: bracketed type override, '#' section, scheme, host and path, and finally the path's
 * extension as suffix. Each false return calls ResetNull first, so no partial parse remains.
 */
package galrato.msl.datasocket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

class CWURL {
	CWURL(String Url) {
		m_strRawURL = Url;
		ResetNull();
	}

	/**
	 * Returns false for a null or empty URL, a bad bracket suffix, a colon-less URL that matches
	 * no shorthand form, or a file-scheme localhost that cannot be resolved.
	 */
	boolean SplitUrl() {
		boolean bGood = false;
		boolean bOverrideFound = false;

		String strURL = m_strRawURL;
		if (m_strRawURL != null && m_strRawURL.length() != 0) {
			// Brackets come back as tokens, so "x.dat[wav]" gives "x.dat", "[", "wav", "]";
			// exactly four tokens are required and the third becomes the suffix.
			StringTokenizer pTokenizer = new StringTokenizer(m_strRawURL,
					new String("[]"), true);
			int nTokens = pTokenizer.countTokens();
			if (m_strRawURL.endsWith(new String("]"))) {
				if (nTokens != 4) {
					ResetNull();
					return false;
				}
				m_bTypeOverride = true;
				strURL = pTokenizer.nextToken();
				m_strSuffix = pTokenizer.nextToken();
				if (m_strSuffix.compareTo("[") != 0) {
					ResetNull();
					return false;
				}
				m_strSuffix = pTokenizer.nextToken();
			}
			pTokenizer = new StringTokenizer(strURL, new String("#"), true);
			nTokens = pTokenizer.countTokens();
			if (nTokens > 1) {
				// "a#b#c" gives five tokens: the first three rebuild "a#b" and "c" becomes the
				// section. An even count only drops the final character and leaves the section
				// empty.
				if ((nTokens % 2) == 0) {
					strURL = strURL.substring(0, strURL.length() - 1);
					m_strSection = new String("");
				} else {
					// Rebuild everything before the last '#', the rest is the section
					strURL = new String("");
					for (int i = 0; i < nTokens - 2; i++)
						strURL = strURL.concat(pTokenizer.nextToken());
					pTokenizer.nextToken();
					m_strSection = pTokenizer.nextToken();
				}
			}
			pTokenizer = new StringTokenizer(strURL, ":", true);
			m_strAM = pTokenizer.nextToken();
			int iColon = m_strAM.length();
			if (m_strAM.length() == strURL.length())
				iColon = -1;

			// A single letter before the first colon, as in c:\x.txt, is taken as a drive letter.
			// Setting iColon to 4 then starts the path at index 5, just after a four-character
			// scheme and its colon.
			if (iColon == 1 && Character.isLetter(m_strAM.charAt(0))) {
				m_strAM = CWDSUrl.kCWDS_URLT_FILE;
				strURL = m_strAM + ":" + strURL;
				iColon = 4;
			} else if (strURL.startsWith("www.")) {
				m_strAM = CWDSUrl.kCWDS_URLT_HTTP;
				strURL = m_strAM + "://" + strURL;
				// the path starts after the scheme just added
				iColon = 4;
			} else if (strURL.startsWith("\\\\")) {
				m_strAM = CWDSUrl.kCWDS_URLT_FILE;
				strURL = m_strAM + ":" + strURL;
				// Turns \\srv\f.txt into a //srv/f.txt path, so the host branch below splits off
				// "srv".
				strURL = strURL.replace('\\', '/');
				iColon = 4;
			} else if (iColon < 0) {
				ResetNull();
				return false;
			}

			m_strPath = strURL.substring(iColon + 1);
			if (m_strPath.startsWith("\\\\")
					|| m_strPath.startsWith("//")) {
				m_strPath = m_strPath.substring(2);
				pTokenizer = new StringTokenizer(m_strPath, "/");
				m_strHost = pTokenizer.nextToken();
				// a host with no path after it leaves the path empty
				m_strPath = m_strPath.substring(Math.min(m_strHost.length() + 1, m_strPath.length()));
				// For the file scheme, localhost resolves to the machine name; for any other
				// scheme it becomes 127.0.0.1.
				if (m_strHost.compareTo("localhost") == 0) {
					if (m_strAM.compareTo(CWDSUrl.kCWDS_URLT_FILE) == 0) {
						try {
							m_strHost = InetAddress.getByName(m_strHost)
									.getHostName();
						} catch (UnknownHostException e) {
							ResetNull();
							return false;
						}
					} else
						m_strHost = new String("127.0.0.1");
				}
			}

			pTokenizer = new StringTokenizer(m_strPath, "?", true);
			// Without a bracket override or a '?', the suffix is the last '.'-separated token:
			// "dir/data.txt" gives "txt", and a path with no dot leaves it empty.
			if (!m_bTypeOverride && pTokenizer.countTokens() == 1) {
				pTokenizer = new StringTokenizer(m_strPath, ".");
				m_strSuffix = "";
				int numTokens = pTokenizer.countTokens();
				if (numTokens > 1)
					for (int i = 0; i < numTokens; i++)
						m_strSuffix = pTokenizer.nextToken();
			}
			bGood = true;
		} else {
			ResetNull();
			return false;
		}
		return true;
	}

	/**
	 * Keeps m_strRawURL, so SplitUrl can be called again.
	 */
	void ResetNull() {
		m_strAM = new String("");
		m_strHost = new String("");
		m_strPath = new String("");
		m_strSection = new String("");
		m_strSuffix = new String("");
		m_bTypeOverride = false;
	}

	String GetSuffix() {
		return m_strSuffix;
	}

	String m_strAM; // Holds the access method or protocol, ex. http or file
	String m_strHost; // Holds the string corresponding to the host
	String m_strPath; // Holds the path
	String m_strSection; // Holds the section within the document we're trying
							// to locate
	String m_strRawURL; // Holds the raw URL
	String m_strSuffix; // Holds the URL extension
	boolean m_bTypeOverride;
	private boolean invokedStandalone = false;
}
