package galrato.msl.datasocket;

import com.borland.dx.dataset.Variant;

import java.lang.reflect.Array;

/**
 * Parses a textual data stream into a (text) flex data type.
 */
class CWTextParser extends CWDataParser {

    /**
     * Constructs a new CWTextParser object and preserves the supplied format
     * options.
     *
     * @param   strFmtOptions  The text format options to use.
     */
    CWTextParser(String strFmtOptions)
    {
        m_strOptions = strFmtOptions;
    }

    /**
     * Reads a textual stream into a flex file.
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

        // Conversion type passed to ParserConvertTabbedRow for every cell.
        short ftCvt = FLEXTYPE.kFD_R4;
                            // decoded data type
        int iEltSize = 4;    // size of decoded elements (bytes)
        // Rows are one-based: rows 1 through iTotalRows are read.
        int iFirstRow = 1;   // one-based index of first row to read
        int iLastRow = 1;    // one-based index of last row to read (inclusive)
        int iFirstColumn = 1; // THIS IS A ONE BASED INDEX IN JAVA!
        int iLastColumn = 1; // THIS IS A ONE BASED INDEX IN JAVA!
        int iTotalRows = 0;
        int iParseRows = 0;
        int iParseColumns = 0;

        int iCurRow = 0;  // start with the first one
        String[] pRowStarts = null;

        // read the file to a string buffer
        String strData=CWDataParser.ReadIntoStringBuffer(pstream);

        // count the rows
        pRowStarts = CWDataParser.ParserCountRows(strData);

        // A null result means the rows could not be found in the text.
        if (pRowStarts==null)     // we cannot process your data
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);

        // With zero rows, the column count lookup reads pRowStarts[0] and throws
        // ArrayIndexOutOfBoundsException.
        iTotalRows = Array.getLength(pRowStarts);

        // read through the last row
        iLastRow = iTotalRows;
        // adjust the rows and columns
        iParseRows = iLastRow - iFirstRow + 1;
    // count the columns in the selected row
        iParseColumns = CWDataParser.ParserCountColumns(pRowStarts[iFirstRow - 1]);
    // set up the counts on our arrays
        Object[] pParsedData=new Object[iParseColumns];
    // allocate space for the arrays parsed
        for (int i = 0; i < iParseColumns; i++)
            pParsedData[i]=new Object[iParseRows];

    // Now parse the rows... the easy way
        for (iCurRow = iFirstRow; iCurRow <= iLastRow; iCurRow++)
        {
            // Every row is converted to the column count of the first row.
            Object[] CurrentRow=null;
            // ParserConvertTabbedRow will do the appropriate thing with NULL parameters
            CurrentRow = CWDataParser.ParserConvertTabbedRow(
                pRowStarts[iCurRow - 1],
                iParseColumns,
                null,
                ftCvt);
            // walk through the converted data and assign into array
            for (int i = 0; i < iParseColumns; i++)
            {
                // The layout is column-major, pParsedData[column][row]; for example, 3 rows x 2
                // columns gives two arrays of 3.
                Object[] temp=(Object[])pParsedData[i];
                // iCurRow is one-based, so the array slot is iCurRow-1.
                temp[iCurRow-1] = CurrentRow[i];
            }
        }

        // convert the array to a Variant
        Variant pVariant = new Variant();
        // The Variant holds an Object[] of column arrays.
        pVariant.setObject(pParsedData);
        pfd.Init(pVariant);
    }

    /**
     * We do not support output in text for here.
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

   private String m_strOptions; // to store format options

}
