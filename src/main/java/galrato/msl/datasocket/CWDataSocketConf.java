package galrato.msl.datasocket;

/**
 * A DataSocket configuration that runs in its own thread and posts commands
 * for the server to perform. It is used asynchronously. CWDataSocketConf derives
 * from Thread.
 *
 * @see     Thread
 */
abstract class CWDataSocketConf extends java.lang.Thread   {

    /**
     * Default access mode, tested by the DSAccessModes checks in run(). SetConnect replaces it.
     */
    protected int             m_iAccessMode=DSAccessModes.cwdsRead;
    protected CWURL           m_pURL = null;
    private   CWDataParser    m_pParser = null;
    protected DataSocket      m_pDS;
    // Each data socket has its own mailbox to it's connection
    MailBox Commands;

    private  boolean     m_bDisconnected = false;

    /**
     * start() runs here, so the worker thread can already be waiting on Commands before any
     * subclass constructor body has run.
     */
    CWDataSocketConf(DataSocket pDataSocket)
    {
        super();
        m_pDS = pDataSocket;
        // The DataSocket maintains it's "life" through the mailbox
        Commands = new MailBox();
        // Start the thread! we will exit upon receiving a cancel message
        start();
    }

    /**
     * Messages are handled one at a time, in the order the mailbox hands them out. The loop ends
     * only after a cancel (1) message.
     */
    public void run()
    {
        // By default we will loop on the GetMessage to honor the
        // posting order and sending sequence!
        while(!m_bDisconnected)
        {
            CWMessage   CurrentMessage = Commands.GetMessage();
            // 0: connect
            if(CurrentMessage.equals(CWDSConfCommands.kConnect))
            {
                // With no URL set, nothing is connected, but a data-available message is still
                // queued.
                if(m_pURL != null)
                    Connect(m_pURL);

                // Queues a data-available message so the first transfer follows the connect,
                // behind any messages already posted.
                Commands.SendMessage(new CWMessage(CWDSConfCommands.kUpdate));
            }
            // 2: data available
            else if(CurrentMessage.equals(CWDSConfCommands.kUpdate))
            {
                // Read modes are checked first. A mode that matches neither read nor write does
                // nothing.
                if(DSAccessModes.ReadFromSourceAM(m_iAccessMode))
                    PreGet();
                else if(DSAccessModes.WriteFromSourceAM(m_iAccessMode))
                {
                    // VGetFlex returns the DataSocket's flex. It is copied while holding its lock
                    // so that PostSet works on a snapshot that other threads cannot change part
                    // way through.
                    CWFlex pfdSource = m_pDS.VGetFlex(this);
                    CWFlex pfdCopy = null;
                    // Copy the data while holding its lock
                    synchronized(pfdSource)
                    {
                        pfdCopy = new CWFlex(pfdSource);
                    }
                    if(pfdCopy !=null)
                        PostSet(pfdCopy);
                }
            }
            // 1: cancel
            else if(CurrentMessage.equals(CWDSConfCommands.kDisconnect))
            {
                // Our DataSocket is  being canceled and deleted!
                // Cleanup and get out
                Disconnect();
                // The loop exits after this message, so anything still in the mailbox is never
                // handled.
                m_bDisconnected = true;
            }
            else
                // Unrecognized message
                Assertion.Assert(false);
        }
    }  // CWDataSocketConf::run()


    /**
     * Reconnects with the stored URL only when the state is 2.
     */
    void Connect()
    {
       if(GetState() == DSStatus.cwdsConnectionActive)
           Connect(m_pURL);
    }

    // Connect to the data socket
    abstract void Connect(CWURL url);

    // disconnect from the data socket, if connected
    abstract void Disconnect();

    // Wrapper Functions
    abstract void  PreGet();
    abstract void  PostSet(CWFlex pfd);


    void    SetDataSocket(DataSocket pCurrentSocket)
    {
        m_pDS = pCurrentSocket;
    }

    /**
     * Only stores the values. They take effect on the next connect (0) message or Connect() call.
     */
    void SetConnect(CWURL newUrl, int iAccessMode)
    {
        m_pURL = newUrl;
        m_iAccessMode = iAccessMode;
    }

    //-----------------------------------------------------------------------------
    //  OnDataAvailable()
    //
    //  Does nothing in this class.
    //-----------------------------------------------------------------------------
    void    OnDataAvailable()
    {
    }

    /**
     * The parser is chosen once, on the first stream (with peeking allowed), and reused for later
     * streams. Parse errors are reported as state 4 rather than thrown, and only a parsed flxTemp
     * is passed on. Returns whether it was parsed.
     */
    boolean ParseStream(CWIstream pstream, String strType)
                    throws DSException, java.io.IOException
    {
        // Already connected, so if we haven't identified the stream,
        // this is the first, lets identify it
        if (m_pParser == null)
            DetermineParser(pstream, true, strType);

        // No parser fits: DetermineParser has reported the error, and it stands
        if (m_pParser == null)
            return false;

        // Allocate a new data for the streams data
        CWFlex flxTemp = new CWFlex();
        try{
            m_pParser.Read(pstream,flxTemp);
            }
            catch(Exception e){
                SetState(DSStatus.cwdsConnectionError, e, CWDSStateMsg.kCWDS_StateMsg_ErrParsingData);
                return false;
            }

        m_pDS.VSetFromServer(flxTemp, this);
        return true;

    } // CWDataSocketConf::ParseStream

    /**
     * Parser detection here never peeks, because there is nothing to read when writing. Returns
     * whether it was written.
     */
    boolean  WriteStream(CWIstream pstream, String strType, CWFlex pFlex) throws java.io.IOException, DSException
    {
    // Verify that we know want to write to.
        if (m_pParser == null)
            DetermineParser(pstream, false, strType);

        // No parser fits: DetermineParser has reported the error, and it stands
        if (m_pParser == null)
            return false;

        m_pParser.Write(pstream, pFlex);
        return true;
    }

    //-----------------------------------------------------------------------------
    //  DetermineParser()
    //
    //  Determines which parser should be used for the given data stream.
    //-----------------------------------------------------------------------------
    void DetermineParser(CWIstream pstream, boolean bTryPeeking, String strType)
        throws java.io.IOException , DSException
    {
        ObjectWrapper piRead = new ObjectWrapper(new Integer(0)); // 4 bytes
        int  iRead = 0;           // file type bytes read
        // Reset first, so a failed detection leaves the parser null.
        m_pParser = null;

    // which type of file is it?
        int iFileType;
        DataRef pFileType = new DataRef(new ObjectWrapper(new byte[4]), 0);   // Intel Long

        // try peeking (which we can only do before we init the mime parser, else the peek
        // will be the mime data and not the data coming over the network!)
        if (bTryPeeking)
        {
            // Peeked bytes stay in the stream's peek buffer, so the chosen parser's Read still
            // sees them from the start.
            pstream.Peek(pFileType,  4, piRead);                    // get the identifier
            iRead = ((Integer)piRead.getValue()).intValue();

            // With fewer than 4 bytes, detection falls back to strType below.
            if (iRead == 4)
            {
                iFileType = pFileType.GetIntelInt32();

                if (iFileType == 1179011410)                         // "RIFF"
                    m_pParser = new CWRIFFParser();
                else if ((iFileType & 0x0000FFFF) == 19778)          // "BM"
                    m_pParser = new CWBMPParser();
                else if (pFileType.GetIntelInt32()==fd.kFD_FlexMagic)     // flex data identifier
                    m_pParser = new CWFlexParser();
                // if we saw that this was for a link file:
                else if (strType.compareTo(CWDSUrl.kCWDS_URLS_Link) == 0)
                    m_pParser = new CWLinkParser();

            }
        } // (bTryPeeking)

        // peeking failed, or came up with nothing
        if (m_pParser == null)
        {
            // strType must not be null here; compareTo on null throws NullPointerException.
            if (strType.compareTo(CWDSUrl.kCWDS_URLS_Link) == 0)
                m_pParser = new CWLinkParser();
            else
            if (strType.compareTo(CWDSUrl.kCWDS_URLS_FlexData) == 0)
                m_pParser = new CWFlexParser();
            else if (strType.compareTo(CWDSUrl.kCWDS_URLS_HTM) == 0 ||
                     strType.compareTo(CWDSUrl.kCWDS_URLS_HTML) == 0 ||
                     strType.compareTo(CWDSUrl.kCWDS_URLS_Text) == 0 || 
                     strType.compareTo(new String("text/html")) == 0 ||
                     strType.compareTo(new String("text/plain")) == 0)
                m_pParser = new CWRawTextParser();
            else if (strType.compareTo(CWDSUrl.kCWDS_URLS_Txt) == 0  ||
                     strType.compareTo(CWDSUrl.kCWDS_URLS_TText) == 0)
                m_pParser = new CWTextParser(strType);

        }
    // if we didnt make one, the data must be corrupt
        if (m_pParser == null)
        {
            // Only a state change is reported. No exception is thrown, and m_pParser stays null.
            SetState(DSStatus.cwdsConnectionError, new DSInvalidDataFormatException(
                CWDataParser.kErrCWDSDataCorrupt), CWDSStateMsg.kCWDS_StateMsg_ErrDeterminingDataFormat);
        }
    }


    //-----------------------------------------------------------------------------
    // SetState
    //   Set the current state of the data socket.
    //-----------------------------------------------------------------------------
    void SetState(int iNewState, Exception eError, String strMessage)
    {
        // Passes this so the DataSocket can tell which configuration is reporting.
        m_pDS.VSetState(iNewState, eError, strMessage, this);
    }


    //-----------------------------------------------------------------------------
    //  GetState
    //
    //  views the current state of the data socket
    //-----------------------------------------------------------------------------
    int GetState()
    {
        return m_pDS.VGetStatus(this);

    } // CWDataSocketConf::GetState()


    int GetAccessMode()
    {
        return m_iAccessMode;

    } // CWDataSocketConf::GetAccessMode()
}
