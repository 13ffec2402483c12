package galrato.msl.datasocket;

import java.lang.reflect.Array;

/**
 * Parses the flex file format.
 */
class CWFlexParser extends CWDataParser {

    /**
     * Read data from the DataSocket connection into a Flex.
     *
     * @param   pstream    The stream reference that is used to read the data.
     * @param   pfd        The flex that will be initialized to hold the data
     *          read from the stream.
     *
     * @exception  DSException If unable to read the data
     *             from the stream.
     * @exception  java.io.IOException
     */
    void Read(CWIstream pstream, CWFlex pfd)
        throws DSException, java.io.IOException
{

    DataRef piMagic = new DataRef(new ObjectWrapper(new byte[4]), 0);   // Intel Long
    ObjectWrapper piRead = new ObjectWrapper(new Integer(0)); // 4 bytes
    CWFlex fdHeader = new CWFlex();

    // read the file identifier
    pstream.Read(piMagic, 4, piRead);
    // Read has already advanced the index by 4, so the identifier is read back at offset -4.
    if (piMagic.GetIntelInt32(-4) != fd.kFD_FlexMagic)            // flex data identifier
        throw new DSInvalidDataFormatException(CWDataParser.kErrCWDSDataCorrupt);

    // read header
    fdHeader.Read (pstream);

    // check header values, in particular, compare the format version to
    // this version of the software
    if (fdHeader.Elt(0).GetVI32() != 1 || fdHeader.Elt(1).GetVI32() != 1)
        throw new DSInvalidDataFormatException(CWDataParser.kErrCWDSDataCorrupt);

    // Must equal the third entry of kFlexFileHeader, which is what Write emits.
    if (fdHeader.Elt(2).GetVI32() != 218759168)              // byte order magic number
        throw new DSInvalidDataFormatException(CWDataParser.kErrCWDSDataCorrupt);
    // read the flex data
    pfd.Read(pstream);

}

    // format major version, minor version, byte order magic number, reserved
    static final int[] kFlexFileHeader = new int[]{ 1,
        1, 218759168, 0, 0, 0, 0};
    /**
     * Seven entries, so the header payload is 7 * 4 = 28 bytes.
     */
    static final int kFlexFileHeaderSize= Array.getLength(kFlexFileHeader);


    /**
     * Writes the flex file identifier, the header and the flex to the stream.
     *
     * @param   pstream    The stream used to write the data.
     * @param   pfd        The Flex to be written to the stream.
     *
     * @exception  java.io.IOException
     */
    void Write(CWIstream pstream, CWFlex pfd)
        throws  java.io.IOException
{
    // write what we're about to do.
    DataRef pMagic = new DataRef(new ObjectWrapper(new byte[4]), 0);   // Intel Long
    // This is the same identifier that Read and DetermineParser check for.
    pMagic.SetIntelInt32(fd.kFD_FlexMagic);

    CWFlex fdHeader = new CWFlex();
    ObjectWrapper piWritten = new ObjectWrapper(new Integer(0)); // 4 bytes
    // The identifier has to be the first 4 bytes of a flex file.
    pstream.Write(pMagic, 4, piWritten);
    // Checks only that something was written, not that all 4 bytes were.
    Assertion.Assert((((Integer)piWritten.getValue()).intValue())!=0);
    // kFlexFileHeaderSize * 4 = 28 bytes, one 4-byte slot per header entry.
    DataRef flexFileHeader = new DataRef(new ObjectWrapper(new byte[kFlexFileHeaderSize*4]), 0);   //Intel Int

    // Entry i goes at byte offset i*4; for example, entry 2 starts at byte 8.
    for (int i = 0;i < kFlexFileHeaderSize; i++)
        flexFileHeader.SetInt32(kFlexFileHeader[i],i*4);

    fdHeader.InitArray(
                FLEXTYPE.kFD_I4,
                flexFileHeader,
                1,
                new int[]{kFlexFileHeaderSize});

    // The order must stay identifier, header, data, because Read consumes them in that sequence.
    fdHeader.Write(pstream);
    pfd.Write(pstream);
} // CWFlexParser::Write()

}// class CWFlexParser
