package galrato.msl.datasocket;

/**
 * Hopper Stream.
 */
class CWHopperIStream extends CWIstream  {

    /**
     * Constructs a new CWHopperIStream object with the supplied hopper reference.
     *
     * @param   pHopper  The DataHopper object that will be the "backend"
     *          for the stream.
     */
    CWHopperIStream(DataHopper pHopper)
    {
        m_pHopper = pHopper;
    }

    /**
     * Reads the supplied number of bytes from m_pHopper into the supplied data
     * reference.
     *
     * @param   pv               The data reference to hold the bytes read.
     * @param   cb               The number of bytes to read.
     * @param   pcbRead          The number of bytes read.
     */
    void Read(DataRef pv, int cb, ObjectWrapper pcbRead)
        throws java.io.IOException
    {
        // Bytes left over from a Peek are served before the hopper is read.
        if (m_iPeekSize > 0)         // in the super class
            ReadPeekData(pv, cb, pcbRead);
        else
        {
            // The index advances by the count the hopper reports, which may be less than cb.
            int cbRead = m_pHopper.Read(pv, cb);
            pcbRead.setValue(new Integer(cbRead));
            pv.IncrementIndex(cbRead);
        }
    }

    /**
     * Writes the supplied number of bytes to m_pHopper.
     *
     * @param   pv               The data reference that contains the bytes to write.
     * @param   cb               The number of bytes to write.
     * @param   pcbWritten       The number of bytes written (always cb).
     */
    void Write(DataRef pv, int cb, ObjectWrapper pcbWritten)
    {
        m_pHopper.Write(pv, cb);
        // Always reports cb.
        pcbWritten.setValue(new Integer(cb));   // assume we wrote everything
    }

    private DataHopper m_pHopper;
}
