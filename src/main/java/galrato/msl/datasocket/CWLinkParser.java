package galrato.msl.datasocket;

import java.util.StringTokenizer;

/**
 * Parse link files.  For DataSocket purpose, this is generally a .url file,
 * i.e. a <code>[Internet Shortcut]</code> line followed by a line holding the URL.
 */
class CWLinkParser extends CWDataParser    {

    /**
     * Read a link file into a Flex.
     *
     * @param   pstream    The stream reference that is used to read the data.
     * @param   pfd        The flex that will be initialized to hold the data
     *          read from the stream.
     *
     * @exception  java.io.IOException
     */
    void Read(CWIstream pstream, CWFlex pfd)
        throws DSException, java.io.IOException
    {
        // 2048-byte buffer; Read below asks for at most 2047 bytes.
        DataRef strFileHeader = new DataRef(new ObjectWrapper(new byte[kLinkFileSize]), 0);  // 2Kbytes
        ObjectWrapper piRead = new ObjectWrapper(new Integer(0)); // 4 bytes
        // A single Read call, so only what that one call returns is parsed.
        pstream.Read(strFileHeader, kLinkFileSize - 1, piRead);
        int iRead = ((Integer)piRead.getValue()).intValue();
        // Read advanced the index, so it is rewound before the bytes are taken out.
        strFileHeader.SetIndex(0);
        // Decoded with the platform default charset.
        String strFile = new String(strFileHeader.GetNBytes(iRead));
        // Splits on CR and LF. StringTokenizer skips empty lines; input with no lines is not a
        // link file.
        StringTokenizer strToken = new StringTokenizer(strFile,
            new String("\r\n"));
        if (!strToken.hasMoreTokens())
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);
        //check that there is a shortcut followed by the link
        if (kStrShortCut.compareTo(strToken.nextToken()) == 0 && strToken.hasMoreTokens())
        {
            // The first non-empty line after the shortcut header is taken as the URL. If there is
            // none, pfd is left untouched.
            pfd.Init(strToken.nextToken());
            // The attribute value is 0.0; only its presence marks the data as a forwarding URL.
            CWFlex fAttr=new CWFlex(0.0f);
            // mark the data as a forwarding url
            pfd.SetAttribute(fd.kFD_At_ForwardURL, fAttr);
        }
    }

    /**
     * Writing link files is not supported.
     *
     * @param   pstream    The stream used to write the data.
     * @param   pfd        The Flex to be written to the stream.
     *
     * @exception  DSException Always, as writing is not implemented.
     */
    void Write(CWIstream pstream, CWFlex pfd)
        throws DSException
    {
        throw new DSException(DSException.kE_NOTIMPL);
    }

    final static int kLinkFileSize = 2*1024;
    final static String kStrShortCut
        = new String("[Internet Shortcut]");


}
