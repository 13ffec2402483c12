package galrato.msl.datasocket;

/**
 * This class is the "abstract" base class from which all derived
 * stream objects must derive.  We buffer Peek operations
 * in the base object as we feel that we can do them in a general matter
 * in addition to simplifying the derived classes.
 */
abstract class CWIstream  {

    /**
     * Constructs a new CWIstream object.
     */
    CWIstream()
        {

                // Fixed peek buffer of kCWIS_MaxPeek (160) bytes, shared by every Peek on this
                // stream.
                byte [] PeekData= new byte[kCWIS_MaxPeek];
                m_chPeekData =new DataRef(new ObjectWrapper(PeekData), 0);
                m_bInputStreamCreated = false;
                m_bOutputStreamCreated = false;
        }

    /**
     * Reads from the backend stream.
     *
     * @param   pv               The data reference to hold the bytes read.
     * @param   cb               The number of bytes to read.
     * @param   pcbRead          The number of bytes read.
     */
    abstract void Read(DataRef pv, int cb, ObjectWrapper pcbRead)
        throws java.io.IOException;

    /**
     * Writes to the backend stream.
     *
     * @param   pv               The data reference that contains the bytes to write.
     * @param   cb               The number of bytes to write.
     * @param   pcbWritten       The number of bytes written.
     */
    abstract void Write(DataRef pv, int cb, ObjectWrapper pcbWritten)
        throws java.io.IOException;

    /**
     * Reads cb bytes from the contained stream and stores them in ppv, but does
     * so non-destructively, i.e. it doesn't remove them from buffer.
     *
     * @param   ppv              The data reference to hold the bytes read.
     * @param   cb               The number of bytes to read.
     * @param   pcbRead          The number of bytes read (can be less than cb if at end of stream)
     */
    void Peek(DataRef ppv, int cb, ObjectWrapper pcbRead)
        throws java.io.IOException
    {
        // Only one peek may be pending. Peeking again before the earlier peeked bytes are consumed
        // fails this assertion.
        if(m_iPeekSize > 0)         // already have peeked data?  that is an error!
            Assertion.Assert(false);

        // if we are trying to peek more than our buffer, then only peek as much
        // as the buffer can hold.
        if(cb > kCWIS_MaxPeek)
            cb = kCWIS_MaxPeek;

        // m_iPeekSize is 0 at this point, so the subclass Read fills the buffer from the backend
        // rather than from peeked data, from the buffer's start.
        m_chPeekData.SetIndex(0);
        Read(m_chPeekData, cb, pcbRead);
        m_iPeekSize = ((Integer)pcbRead.getValue()).intValue();      // the number of bytes read into the peek buffer
        m_chPeekData.IncrementIndex(-m_iPeekSize);         // put the index back to the start of the buffer (doesn't remove the data)

        // ppv gets a copy and its index is not advanced. A later Read delivers the same bytes
        // again.
        ppv.SetNBytes(m_chPeekData.GetNBytes(m_iPeekSize), m_iPeekSize);

    }

    protected void ReadPeekData(DataRef pv, int cb, ObjectWrapper pcbRead)
        throws java.io.IOException
    {
        // Example: after a 4-byte peek, Read(44) copies 4 bytes from the buffer and asks the
        // backend for the other 40. It reports 44 if the backend delivers them all.
        int iCopyAmount = cb;   // copy at most what we were asked to read

        if (cb > m_iPeekSize)
            iCopyAmount = m_iPeekSize;    // (else copy no more than what we have)

        if (iCopyAmount > 0)         // a peek request could have asked for zero bytes or
                                     // maybe peeking resulted in there being no new data
        {
            m_iPeekSize -= iCopyAmount;   // decrement what we're using.

        // just get the peeked data, its guaranteed to be in the peek buffer

            pv.SetNBytes(m_chPeekData.GetNBytes(iCopyAmount), iCopyAmount);
            pv.IncrementIndex(iCopyAmount);
            // the next Read goes on after the bytes just used
            m_chPeekData.IncrementIndex(iCopyAmount);

            cb -= iCopyAmount;        // decrement the number of bytes left to read from the source of the stream
        }

        int iRead = iCopyAmount;      // to return from this function

        // When cb is still positive, m_iPeekSize is now 0, so this subclass Read goes to the
        // backend and does not come back here.
        if (cb > 0)
        {
            ObjectWrapper piRead = new ObjectWrapper(new Integer(0)); // 4 bytes
            Read(pv, cb, piRead);
            iRead += ((Integer)piRead.getValue()).intValue();
        }
        pcbRead.setValue(new Integer(iRead));
    }

    static final int kCWIS_MaxPeek = 160;

    /**
     * Peeked bytes not yet consumed. Any value above 0 sends subclass Reads through ReadPeekData.
     */
    protected int m_iPeekSize;
    private DataRef m_chPeekData;      // peek buffer
    protected boolean m_bInputStreamCreated;
    protected boolean m_bOutputStreamCreated;

}
