package galrato.msl.datasocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/* private */ class CWDSFileConf
	extends CWDataSocketConf
{						
	// Ctor and dtor
	CWDSFileConf(DataSocket DS)
	{
		super(DS);
	}
	
	// Specific socket functions

	// Disconnect
	void	Disconnect()
	{
		m_strFile = null;
		m_strSuffix = null;
	}
	
	// Connect to the specified URI
	void	Connect(CWURL pURL)
	{
		// For now, just convert this to a path.
		m_strFile = new String("");
		// A host becomes a "//host/" prefix: host "srv" and path "data.txt" give "//srv/data.txt";
		// with no host the path is used alone.
		if (pURL.m_strHost.length() > 0)
			m_strFile = m_strFile+"//"+pURL.m_strHost+"/";
		m_strFile = m_strFile+pURL.m_strPath; 
		
		// Save the format for later parsing 
		m_strSuffix = pURL.m_strSuffix;
	}
	
	// Update function
	void	PreGet()
	{
		// Each call reopens and reparses the whole file; if opening fails, state 4 is set and
		// nothing is parsed.
		FileInputStream fIn = null;
		
		try
		{
			File fileName = new File(m_strFile);
			fIn = new FileInputStream(fileName);
		}
		catch (IOException e)
		{
			fIn = null;
			SetState(DSStatus.cwdsConnectionError, e, CWDSStateMsg.kCWDS_StateMsg_ErrOpeningFileRead);
		}

		if (fIn != null)
		{
			try
			{
				SetState(DSStatus.cwdsConnectionActive, null, CWDSStateMsg.kCWDS_StateMsg_ReadingData);

                CWFileIStream istream = new CWFileIStream(fIn, null);

				boolean bParsed = ParseStream(istream, m_strSuffix);
				fIn.close();
				if (bParsed)
					SetState(DSStatus.cwdsConnectionIdle, null, CWDSStateMsg.kCWDS_StateMsg_DataRead);
			}
			catch (Exception e)
			{
				SetState(DSStatus.cwdsConnectionError, e, CWDSStateMsg.kCWDS_StateMsg_ErrReadingData);	
                
                // close the file
                try 
                {
                    // Closed here too, so a failed parse doesn't leave the file open.
                    fIn.close();
                }
                catch (Exception e2) {}
			}									
		}
	}
	
	// Post value to the server (real or pseudo), if connected.
	void	PostSet(CWFlex pFlex)
	{
		FileOutputStream fOut = null;
		
		try
		{
			// FileOutputStream creates or truncates the file, so a failed write can leave it empty
			// or partial.
			fOut = new FileOutputStream(m_strFile);
		}
		catch (Exception e)
		{
			fOut = null;
			SetState(DSStatus.cwdsConnectionError, e, CWDSStateMsg.kCWDS_StateMsg_ErrOpeningFileWrite);
		}

		if (fOut != null)
		{
			try
			{
				SetState(DSStatus.cwdsConnectionActive, null, CWDSStateMsg.kCWDS_StateMsg_WritingData);
				
				// Write-only stream: no input side is given.
				CWFileIStream istream = new CWFileIStream(null, fOut);
				
				boolean bWritten = WriteStream(istream, m_strSuffix, pFlex);
				fOut.close();
				if (bWritten)
					SetState(DSStatus.cwdsConnectionIdle, null, CWDSStateMsg.kCWDS_StateMsg_DataWritten);
			}
			catch (Exception e)
			{
				SetState(DSStatus.cwdsConnectionError, e, CWDSStateMsg.kCWDS_StateMsg_ErrWritingData);							
                
                // close the file
                try 
                {
                    fOut.close();
                }
                catch (Exception e2) {}
			}								
		}
	}
		
	// The next two are constants for a file socket
	private String		m_strFile;
	private String		m_strSuffix;
}
