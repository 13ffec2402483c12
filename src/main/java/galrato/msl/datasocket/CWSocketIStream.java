package galrato.msl.datasocket;

/**
 * Stream wrapper for a TCP/IP socket.
 */
class CWSocketIStream extends   CWIstream
{
    /**
     * Constructs a new CWSocketIStream object referencing the supplied socket.
     *
     * @param   pSocket  The socket to use as the base for the input/output streams.
     */
    CWSocketIStream(java.net.Socket pSocket)
        {
            Assertion.Assert(pSocket != null);
            m_pSocket = pSocket;
            // Streams are created eagerly. If that fails, the flags stay false and Read, Write or
            // Flush try again to create them.
            try {
                m_pSocketIn = new java.io.BufferedInputStream(pSocket.getInputStream());
                m_pSocketOut = new java.io.BufferedOutputStream(pSocket.getOutputStream());
                m_bInputStreamCreated=true;
                m_bOutputStreamCreated=true;
                }
            catch (java.io.IOException e){
                    // Should we notify someone about errors? Now we just set the flags to false!
                m_bOutputStreamCreated=false;
                m_bInputStreamCreated=false;
                }
        } // CWSocketIStream constructor


    /**
     * Reads from the socket.
     *
     * @param   pv               The data reference to hold the bytes read.
     * @param   cb               The number of bytes to read.
     * @param   pcbRead          The number of bytes read.
     */
    void Read(DataRef pv, int cb, ObjectWrapper pcbRead)
        throws java.io.IOException
    {
        Assertion.Assert(pcbRead != null);

        // Zero-length requests are not allowed.
        Assertion.Assert(cb != 0);

        if (!m_bInputStreamCreated)
        {
            m_pSocketIn =  new  java.io.BufferedInputStream(m_pSocket.getInputStream());
            m_bInputStreamCreated=true;
        }
        // Bytes left over from a Peek are served before the socket is read.
        if (m_iPeekSize > 0)         // in the super class
            ReadPeekData(pv, cb, pcbRead);
        else
        {
            byte[] pData = new byte[kCPR_BlockSize];
            // InputStream.read returns -1 at end of stream.
            int iRead = m_pSocketIn.read(pData, 0,  kCPR_BlockSize);

            pv.SetNBytes(pData, iRead);

            pcbRead.setValue(new Integer(iRead));
        }
    }
    /**
     * Writes to the socket.
     *
     * @param   pv               The data reference to write into the socket.
     * @param   cb               The number of bytes to write.
     * @param   pcbWritten       The number of bytes written.
     */
    void Write(DataRef pv, int cb, ObjectWrapper pcbWritten)
        throws java.io.IOException
    {
        Assertion.Assert(pcbWritten != null);
        Assertion.Assert(cb != 0);

        if (!m_bOutputStreamCreated)
        {
            m_pSocketOut =  new java.io.BufferedOutputStream(m_pSocket.getOutputStream());
            m_bOutputStreamCreated=true;
        }
        // The data is buffered and may not be sent until Flush.
        m_pSocketOut.write(pv.GetNBytes(cb));
        pcbWritten.setValue(new Integer(cb));
    }
    void Flush() throws java.io.IOException
    {
        // A newly created stream holds no pending data, so there is nothing to flush.
        if (!m_bOutputStreamCreated)
        {
            m_pSocketOut =  new java.io.BufferedOutputStream(m_pSocket.getOutputStream());
            m_bOutputStreamCreated=true;
        }
        else
            m_pSocketOut.flush();
    }

    // our underlying source, sink
    private java.net.Socket m_pSocket;
    private java.io.BufferedInputStream m_pSocketIn;
    private java.io.BufferedOutputStream m_pSocketOut;

    private static final int kCPR_BlockSize = 4096;     // a buffer size for reading

}
