package galrato.msl.datasocket;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * File Stream.
 */
class CWFileIStream extends CWIstream    {

    /**
     * Constructs a new CWFileIStream object with the supplied input/output streams.
     *
     * @param   pFileIn  The FileInputStream object that will be the "backend"
     *          for the stream.
     * @param   pFileOut The FileOutputStream object that will be the "backend"
     *          for the stream.
     */
    CWFileIStream(java.io.FileInputStream pFileIn, java.io.FileOutputStream pFileOut)
        {
                // Both streams are kept as given. Input is used directly, and output is wrapped in
                // a buffer on the first Write.
                m_pFileInputStream = pFileIn;
                m_pFileOutputStream = pFileOut;
        }

    /**
     * Reads the supplied number of bytes from the input file into the supplied data
     * reference.
     *
     * @param   pv               The data reference to hold the bytes read.
     * @param   cb               The number of bytes to read.
     * @param   pcbRead          The number of bytes read.
     */
    void Read(DataRef pv, int cb, ObjectWrapper pcbRead)
            throws java.io.IOException
    {
        if (!m_bInputStreamCreated)
        {
            m_pFileIn = m_pFileInputStream;
            m_bInputStreamCreated = true;
        }
        // Bytes left over from a Peek are served before reading the file.
        if (m_iPeekSize > 0)
            ReadPeekData(pv, cb, pcbRead);   // in the super class
        else
        {
            int iRead = cb;
            byte [] pData = new byte[iRead];
            // FileInputStream.read can return fewer than cb bytes, or -1 at end of file, which
            // is passed on as 0 bytes read.
            iRead = m_pFileIn.read(pData, 0, cb);
            if (iRead < 0)
                iRead = 0;
            pv.SetNBytes(pData, iRead);
            pv.IncrementIndex(iRead);
            pcbRead.setValue(new Integer(iRead));
        }
    }

    /**
     * Writes the supplied number of bytes to the output file.
     *
     * @param   pv               The data reference that contains the bytes to write.
     * @param   cb               The number of bytes to write.
     * @param   pcbWritten       The number of bytes written (always cb).
     */
    void Write(DataRef pv, int cb, ObjectWrapper pcbWritten) throws java.io.IOException
    {
        if (!m_bOutputStreamCreated)
        {
            m_pFileOut = new java.io.BufferedOutputStream(m_pFileOutputStream);
            m_bOutputStreamCreated = true;
        }
        m_pFileOut.write(pv.GetNBytes(cb));
        // Without this, bytes could stay in the BufferedOutputStream after Write returns.
        m_pFileOut.flush(); // force it to write the contents into the file
        // Always reports cb, whatever the underlying stream did.
        pcbWritten.setValue(new Integer(cb));   // assume we wrote everything
    }

    private FileInputStream m_pFileInputStream;
    private FileOutputStream m_pFileOutputStream;
    private java.io.FileInputStream m_pFileIn;
    private java.io.BufferedOutputStream  m_pFileOut;
}
