package galrato.msl.datasocket;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Subclasses convert between a stream and a CWFlex in one format; Read and Write may throw on bad
 * data or I/O.
 */
abstract class CWDataParser
{

	// Read conf data from the stream	
	
	// Throws exceptions
	abstract void	Read(CWIstream pstream, CWFlex pfd)   
		throws DSException, IOException;
	
	// Write conf data to stream
	
	// Throws exceptions
	abstract void	Write(CWIstream pstream, CWFlex	pfd) 
		throws DSException, IOException;
	
	static DSResourceBundle res = DSResourceBundle.getBundle();
   
	static final String kCTL_E_INVALIDFILEFORMAT = new String(res.getString("Invalid_File_Format"));
	static final String kErrCWDSDataCorrupt = new String(res.getString("Data_Socket_Data"));

	// Read the contents of a stream into a string buffer.
	static String ReadIntoStringBuffer (CWIstream	pstream)    
		throws IOException
	{
		// Bytes asked for per read; the loop stops at the first read that yields zero or fewer
		// bytes.
		int		iToRead = 50000;

		int		iActuallyRead=0;
		
		// The bytes are gathered first, so a character split between two reads decodes whole.
		java.io.ByteArrayOutputStream pStrData = new java.io.ByteArrayOutputStream();
		
		DataRef strSeg = new DataRef(new ObjectWrapper(new byte[iToRead]), 0);
		
		ObjectWrapper piActuallyRead = new ObjectWrapper(new Integer(0));
		
		do 
		{												
			// each read fills the buffer from its start
			strSeg.SetIndex(0);
			pstream.Read(strSeg, iToRead, piActuallyRead);
								
			iActuallyRead = ((Integer)piActuallyRead.getValue()).intValue();
			
			if (iActuallyRead > 0)
				pStrData.write(strSeg.GetNBytes(iActuallyRead, -iActuallyRead), 0, iActuallyRead);
			
		} while (iActuallyRead > 0);
		
		// Bytes are decoded with the platform default charset.
		return pStrData.toString();
		
	}
	
	// Constants commonly used by parsers from dataParser.cpp
	static final int	kFTEXTMaxLineLength	= 1024;


	// THis is used to make sure none of the lines misbehave -just
	// incase the file didn't get written with our code
	static String[]	ParserCountRows(String	pFileData)
	{	
		// Use a string tokenizer to split out the strings.
		
		StringTokenizer pTokenizer = new StringTokenizer(pFileData, "\n\r");
		
		// "\n" and "\r" are both separators and runs of them collapse, so blank lines vanish:
		// "a\r\n\r\nb" gives 2 rows, and empty input gives an empty array.
		int iNumRows = pTokenizer.countTokens();
						
		String[] returnVal = new String[iNumRows];

		for (int i = 0; i < iNumRows; i++)
		{		
			returnVal[i] = pTokenizer.nextToken();	

			// check the length of the string - make sure it isn't greater
			// than 1024 bytes
			if (returnVal[i].length() > kFTEXTMaxLineLength)
			{								
				// A single line over 1024 characters rejects the whole input with null.
				return null;
			}
		}
		
		return returnVal;
	}

	// Count the tab separated columns in a row
	static int	ParserCountColumns(String pRowStr)
	{	
		// Use a string tokenizer to split out the strings.
		
		StringTokenizer pTokenizer = new StringTokenizer(pRowStr, "\t");
				
		// Runs of tabs collapse, so empty cells aren't counted: "1\t\t2" counts 2.
		return pTokenizer.countTokens();	

	}
	
	// Converts a tab separated row into objects of the given type - you just have to
	// specify what indexes to skip - if pbColsInclude is null, then all indexes are included.
	// Missing columns are filled with zero or empty values.

	static Object[] ParserConvertTabbedRow(String pCurrentRow, int iColsIncluded, boolean []pbColsInclude, short ft)
	{
		// split on tabs
		
		StringTokenizer pTokenizer = new StringTokenizer(pCurrentRow, "\t");
		
		int iNumCols = pTokenizer.countTokens();		
		
		// The result always has iColsIncluded entries; tokens past that are ignored.
		Object[] returnVal = new Object[iColsIncluded];

		String pNextElt;
		
		int iInclElt = 0;	
		// pbColsInclude is indexed by column, the result by included column
		int iCol = 0;
		
		while (iInclElt < iColsIncluded)
		{
			if (iCol < iNumCols)
			{
				pNextElt = pTokenizer.nextToken();
				iCol++;

				// skipped tokens don't advance the element index
				if (pbColsInclude != null && !pbColsInclude[iCol - 1])
					continue;

				// I2, I4, R4, R8 and UString give Short, Integer, Float, Double and String; text
				// that doesn't parse throws NumberFormatException, and any other ft fails the
				// assertion.
				switch (ft)
				{
					case FLEXTYPE.kFD_I2 :
							returnVal[iInclElt] = new Short(pNextElt);
							break;

					case FLEXTYPE.kFD_I4 :
							returnVal[iInclElt] = new Integer(pNextElt);
							break;

					case FLEXTYPE.kFD_R4 :
							returnVal[iInclElt] = new Float(pNextElt);
							break;

					case FLEXTYPE.kFD_R8 :
							returnVal[iInclElt] = new Double(pNextElt);
							break;

					case FLEXTYPE.kFD_UString :
							returnVal[iInclElt] = pNextElt;
							break;
						
					default:
						Assertion.Assert(false);
				}
			}
			else
			{
			// Columns missing from the row get 0, or "" for strings, of the same type.
			switch (ft)
				{
					case FLEXTYPE.kFD_I2 :
							returnVal[iInclElt] = new Short((short)0);
							break;

					case FLEXTYPE.kFD_I4 :
							returnVal[iInclElt] = new Integer(0);
							break;

					case FLEXTYPE.kFD_R4 :
							returnVal[iInclElt] = new Float((float)0);
							break;

					case FLEXTYPE.kFD_R8 :
							returnVal[iInclElt] = new Double(0);
							break;

					case FLEXTYPE.kFD_UString :
							returnVal[iInclElt] = new String("");
							break;
						
					default:
						Assertion.Assert(false);
				}
			}
			iInclElt++;
		}
		
		return returnVal;
	}
}
