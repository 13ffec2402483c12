package galrato.msl.datasocket;

/**
 * Parses text data.  Does not interpret any commands in the data,
 * just reads it into a flex.
 */
class CWRawTextParser extends CWDataParser {

    /**
     * Read a raw text data stream into a flex.
     *
     * @param   pstream    The stream reference that is used to read the data.
     * @param   pfd        The flex that will be initialized to hold the data
     *          read from the stream.
     *
     * @exception  java.io.IOException
     */
    void Read(CWIstream pstream, CWFlex pfd)
        throws java.io.IOException
    {

        // read the file to a string buffer
        String strData = CWDataParser.ReadIntoStringBuffer(pstream);

        // the data here is the data
        pfd.Init(strData);

    }

    /**
     * Writes the string value of the flex to the given stream.
     *
     * @param   pstream    The stream used to write the data.
     * @param   pfd        The Flex to be written to the stream.
     *
     * @exception  java.io.IOException If unable to write the data
     *             to the stream.    
     */
    void Write(CWIstream pstream, CWFlex pfd)
        throws java.io.IOException
    {
    // retrieve the string from the flex
        String strBuffer=null;
        strBuffer = pfd.GetVString();

        // write the buffer
        byte[] pBytes = strBuffer.getBytes();
        // getBytes uses the platform default charset.
        DataRef pBuff = new DataRef(new ObjectWrapper(pBytes), 0);
        // This is a count of bytes, not characters.
        int iBufferSize = pBytes.length;
        ObjectWrapper piWritten = new ObjectWrapper(new Integer(0)); // 4 bytes
        // The stream writers here report cb as written. An empty string writes nothing, since
        // CWSocketIStream.Write asserts against a count of 0.
        if (iBufferSize > 0)
            pstream.Write(pBuff, iBufferSize, piWritten);
        Assertion.Assert(((Integer)piWritten.getValue()).intValue()== iBufferSize);

    }

}
