package galrato.msl.datasocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/* private */ class CWDPStreamConf
	extends CWDataSocketConf
{		
	// Ctor and dtor
	CWDPStreamConf(DataSocket DS)
	{
		super(DS);
	}
	
	// Specific socket functions

	// Connect to the specified URI
	void	Connect(CWURL pUrl)
	{
		// Save the format for later parsing: the URL's suffix or bracket type. Where the URL
		// names none, ConnectURLStream sets it from the response's Content-Type.
		m_bFormatOverride = pUrl.m_bTypeOverride;
		m_strFormat = pUrl.m_strSuffix;
		// A type in brackets is not part of the address that is fetched.
		m_strINetURL = pUrl.m_bTypeOverride ? pUrl.m_strRawURL.substring(0, pUrl.m_strRawURL.indexOf('[')) : pUrl.m_strRawURL;
		// Connect downloads once already, so the first PreGet after it must not download again.
		m_bNoUpdates = true;
		
		// If the access mode is write, in order to support writing - we
		// have to check for a link first, we can't just stream the data
		// if we do that.

		int iAM = GetAccessMode();

		// Writing needs link checking; if DontFollowLinks is also set, the connect fails in state
		// 4 and nothing is fetched.
		if (DSAccessModes.WriteFromSourceAM(iAM))
		{
			if (DSAccessModes.DontFollowLinksAM(iAM))
				SetState(DSStatus.cwdsConnectionError, new DSInvalidDataFormatException(DataSocket.kInvalidAccessMode), CWDSStateMsg.kCWDS_StateMsg_ErrWritingData);
			else
			{
				SetState(DSStatus.cwdsConnectionActive, null, CWDSStateMsg.kCWDS_StateMsg_CheckingForLink);
		
				ConnectURLStream();
			}
		}
		else	
			ConnectURLStream();
	}
	
	// Disconnect ourselves from any connections we have set up
	void	Disconnect()
	{
		DisconnectURLStream();
	}
	
	// Update connection
	void	PreGet()
	{
		// If we got here through a data change across a read only connection
		// then we'll have a null connection (since we only keep connections
		// open for writable sockets).
		if (m_pConnection == null && !m_bNoUpdates)
			ConnectURLStream();
		
		// After the first call, each PreGet downloads again, since a completed download drops the
		// connection.
		m_bNoUpdates = false;	
	}

	// Post value to the server (real or pseudo), if connected.
	void	PostSet(CWFlex pfd)
	{
		// Stream connections can't be written; every set reports a write error in state 4.
		SetState(DSStatus.cwdsConnectionError, new DSInvalidDataFormatException(DataSocket.kInvalidAccessMode), CWDSStateMsg.kCWDS_StateMsg_ErrWritingData);
	}
	
	
	private void ConnectURLStream()
	{
		String strState = null;
		
		SetState(DSStatus.cwdsConnectionActive, null, CWDSStateMsg.kCWDS_StateMsg_ConnectingToURL);
		
		try
		{
			URL pUrl = new URL(m_strINetURL);
			m_pConnection = pUrl.openConnection();
			m_pInputStream = new BufferedInputStream(m_pConnection.getInputStream());
		}
		catch (MalformedURLException e)
		{
 			strState = CWDSStateMsg.kCWDS_StateMsg_ErrParsingURL;
			SetState(DSStatus.cwdsConnectionError, e, strState);
			return;
		}
		catch (IOException e)
		{
			strState = CWDSStateMsg.kCWDS_StateMsg_ErrorGetUrlStream;
			SetState(DSStatus.cwdsConnectionError, e, strState);
			// the failed connection is dropped, so the next PreGet connects again
			DisconnectURLStream();
			return;
		}
		// The Content-Type's type alone, without parameters such as "; charset=utf-8"
		String strContentType = m_pConnection.getContentType();
		if (m_strFormat.length() == 0 && strContentType != null)
			SetFormat(strContentType.split(";")[0].trim());
				
		int thisRead = 0;
		int iTotalRead = 0;
		m_pConnection.getContentLength();
		
		// If we don't get the number bytes to read from the server, then we'll
		// just dynamically reallocate the hopper (a couple of times, one hopes
		DataHopper pHopper = new DataHopper();
		
		// Data is read in 4096-byte chunks and the hopper grows by each chunk, so the content
		// length isn't needed.
		byte []buffer = new byte[4096];
		// pBuffer wraps the same array, so each Write copies the bytes just read into it.
		DataRef pBuffer = new DataRef(new ObjectWrapper(buffer), 0);
		
		try
		{
			while (thisRead != -1) 
			{
					thisRead = m_pInputStream.read(buffer);
				
					if (thisRead !=  -1)
					{
						pHopper.AllocForNewData(thisRead);
						pHopper.Write(pBuffer, thisRead);
						iTotalRead += thisRead;
					}
					// Progress is reported only for reads that returned data, with the running
					// total, e.g. 8192 after two full chunks.
					if (thisRead > 0)
					{
						String strMsg = res.getString("Downloaded") + " " + iTotalRead + " " + res.getString("bytes");
						SetState(DSStatus.cwdsConnectionActive, null, strMsg);
					}
			}
		}
		catch (IOException e)
		{
			SetState(DSStatus.cwdsConnectionError, e, CWDSStateMsg.kCWDS_StateMsg_ErrReadingData);
			DisconnectURLStream();
			return;
		}
		
		try
		{
			// Parsing starts only after the whole body is in the hopper.
			if (ParseStream(new CWHopperIStream(pHopper), m_strFormat))
				SetState(DSStatus.cwdsConnectionIdle, null, CWDSStateMsg.kCWDS_StateMsg_DownloadComplete);
		}
		catch (Exception e)
		{
			SetState(DSStatus.cwdsConnectionError, e, CWDSStateMsg.kCWDS_StateMsg_ErrParsingData);						
		}
		finally
		{
			// Runs after success or a parse failure, so the stream is closed and the next PreGet
			// reconnects.
			DisconnectURLStream();
		}
	}


	private void DisconnectURLStream()
	{
		if (m_pConnection != null)
		{
			try
			{
				m_pConnection = null;
				if (m_pInputStream != null)
					m_pInputStream.close();
			}
			catch (IOException e)
			{
			}
		}	
		m_pConnection = null;
		m_pInputStream = null;
	}
	
	private void	SetFormat(String strFormat)
	{
		// When the URL forced a type, a format found later is ignored.
		if (!m_bFormatOverride)
			m_strFormat = strFormat;
	}
	
    static DSResourceBundle res = DSResourceBundle.getBundle();
   
    private boolean m_bNoUpdates;
	private boolean m_bFormatOverride;
	private String	m_strFormat;
	private String  m_strINetURL;	// we could really get just the host of this guy
	
	private URLConnection m_pConnection;
	private BufferedInputStream	 m_pInputStream;  // calling this guy a stream is a real stick in the eye
}
