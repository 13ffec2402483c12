/*
 * Keeps a movable byte position into a byte array that is reached through two levels of
 * ObjectWrapper. It reads and writes primitive values at that position plus an offset, either most
 * significant byte first or, in the counterpart methods, least significant byte first. NewRef
 * builds further refs from the same inner wrapper so that positions can be compared and
 * subtracted, and SetSize swaps the array held inside that wrapper. The static helpers use the
 * same most-significant-first layout: CastArray reinterprets the raw bytes of one primitive array
 * as another element type, CastArrayByValue converts values one by one, and PartitionArray splits
 * a flat array into equal runs. Type codes throughout are positions in ArrayTypes.
 */
package galrato.msl.datasocket;

import java.lang.reflect.Array;

//**************************************************************************************/**
class DataRef
{
	/**
	 * The order must match the kBYTE..kBOOL constants and ArrayElementSizes, because a position in
	 * this table is used as the type code.
	 */
	static final Class ArrayTypes[] = {	byte[].class,
										char[].class,
										short[].class,
										int[].class,
										long[].class,
										float[].class,
										double[].class,
										boolean[].class	};
	/**
	 * Byte width of one element for each type code; char takes 2 because it is written as a 16-bit
	 * short, and boolean takes 1 because it is written as a single byte holding 0 or 1.
	 */
	static final int ArrayElementSizes[] = {1,2,2,4,8,4,8,1};
	/**
	 * Each code is the position of its array class in ArrayTypes and of its width in
	 * ArrayElementSizes; for example kINT is 3, which picks int[].class and width 4.
	 */
	static final int kBYTE = 0, kCHAR = 1, kSHORT = 2, kINT = 3, kLONG = 4, kFLOAT = 5, kDOUBLE = 6, kBOOL = 7;


	/**
	 * Outer wrapper whose value is the ObjectWrapper that holds the byte array. GetArray unwraps
	 * both levels on every access, so an array stored into the inner wrapper, as SetSize does, is
	 * used by the next read or write.
	 */
	private          ObjectWrapper m_ByteArray;
	/**
	 * Current byte position; every get and set addresses the array at this index plus its offset.
	 * Nothing range-checks it, so it may sit past either end until an access is made there.
	 */
	public           int		   	    m_iArrayIndex;
	/**
	 * Length of the array, read once at construction and changed afterwards only by SetSize on
	 * this ref.
	 */
	private          int			    m_iArraySize;



//-------------------------------------------------------------------------------------/**
DataRef
(
	 ObjectWrapper aDataToWrap, int iIndex
)
{
	// The caller's wrapper is itself wrapped, so GetArray must cast the outer value back to
	// ObjectWrapper before reaching the bytes; the cast to byte[] here fails if the wrapper holds
	// any other type.
	m_ByteArray = new ObjectWrapper(aDataToWrap); m_iArrayIndex = iIndex;
	m_iArraySize = Array.getLength((byte[])(aDataToWrap.getValue()));
}


//-------------------------------------------------------------------------------------/**
boolean GreaterThan( DataRef pDref, int iOffset)
{
	// Positions only compare meaningfully within one buffer, so both refs must reach the identical
	// inner wrapper object, checked by reference, not by contents.
	Assertion.Assert( m_ByteArray.getValue() == pDref.m_ByteArray.getValue());
	// True when this index lies beyond the other index shifted by iOffset; this at 10, other at 6,
	// offset 3 gives 10 > 9, so true.
	if( m_iArrayIndex > (pDref.m_iArrayIndex + iOffset))
		return true;
	return false;
}


//-------------------------------------------------------------------------------------/**
boolean LessThan( DataRef pDref, int iOffset)
{
	Assertion.Assert( m_ByteArray.getValue() == pDref.m_ByteArray.getValue());
	// This at 8, other at 6, offset 3 gives 8 < 9, so true; with offset 2 it gives 8 < 8, false.
	if( m_iArrayIndex < (pDref.m_iArrayIndex + iOffset))
		return true;
	return false;
}


//-------------------------------------------------------------------------------------/**
boolean Equals( DataRef pDref, int iOffset)
{
	Assertion.Assert( m_ByteArray.getValue() == pDref.m_ByteArray.getValue());
	// This at 9, other at 6, offset 3 gives 9 == 9, true; any other offset gives false.
	if( m_iArrayIndex == (pDref.m_iArrayIndex + iOffset))
		return true;
	return false;
}


//-------------------------------------------------------------------------------------/**
boolean GreaterThan( DataRef pDref)
{
	// The offset-free comparisons test the two raw indexes against each other.
	return GreaterThan( pDref, 0);
}


//-------------------------------------------------------------------------------------/**
boolean LessThan( DataRef pDref)
{
	return LessThan( pDref, 0);
}


//-------------------------------------------------------------------------------------/**
boolean Equals( DataRef pDref)
{
	return Equals( pDref, 0);
}

//-------------------------------------------------------------------------------------/**
int Difference( DataRef pDref)
{
	// Signed distance in bytes from pDref to this ref: this at 10 and pDref at 6 gives 4, and
	// swapping the two refs gives -4.
	Assertion.Assert( m_ByteArray.getValue() == pDref.m_ByteArray.getValue());
	return (m_iArrayIndex - pDref.m_iArrayIndex);
}


//-------------------------------------------------------------------------------------/**
int GetSize()
{
	return m_iArraySize;
}


//-------------------------------------------------------------------------------------/**
void SetSize( int iNewSize)
{
	// Java zero-fills the new array, so growing pads with zeros and shrinking drops the tail; 4
	// bytes resized to 6 keeps all 4 and adds two zeros, resized to 2 keeps the first 2.
	byte aTemp[] = new byte[iNewSize];
	byte aThisArray[] = GetArray();
	
	// Copies min(iNewSize, m_iArraySize) bytes starting at array position 0, whatever the current
	// index is; the index itself is left unchanged.
	for( int i = 0; i < iNewSize && i < m_iArraySize; i++)
		aTemp[i] = aThisArray[i];
	((ObjectWrapper) m_ByteArray.getValue()).setValue( aTemp);
	m_iArraySize = iNewSize;
}


//-------------------------------------------------------------------------------------/**
void SetIndex( int iNewIndex)
{
	// Absolute positioning, unchecked like IncrementIndex.
	m_iArrayIndex = iNewIndex;
}


//-------------------------------------------------------------------------------------/**
private final byte[] GetArray()
{
	return (byte[]) ((ObjectWrapper) m_ByteArray.getValue()).getValue();
}


//-------------------------------------------------------------------------------------/**
private void SetNewData( ObjectWrapper aDataToWrap, int iIndex)
{
	m_ByteArray =  aDataToWrap; m_iArrayIndex = iIndex;
	m_iArraySize = Array.getLength((byte[])(aDataToWrap.getValue()));
}


//**************************************************************************************
//***                     "GET" SOURCE DATA AND RESULTANT INDEXING METHODS
//**************************************************************************************


//-------------------------------------------------------------------------------------/**
/**
	Increments the current byte data pointer by an offset.
*/
void IncrementIndex( int iIncrementAmount)	throws ArrayIndexOutOfBoundsException
{
	// Only moves the index, and the amount may be negative; no bound is checked here, so an
	// out-of-range position surfaces as ArrayIndexOutOfBoundsException on the next get or set.
	m_iArrayIndex = m_iArrayIndex + iIncrementAmount;
}


//-------------------------------------------------------------------------------------/**
/**
	Increments the index by aligning on even byte boundary, if necessary.
*/
void IndexRTM2()
{
	// For a non-negative index this adds 1 when odd and 0 when even, rounding up to the next even
	// byte: 7 becomes 8, 8 stays 8.
	m_iArrayIndex += m_iArrayIndex % 2;
}


//-------------------------------------------------------------------------------------/**
/**
	Create a new reference 'offset' relative to the current reference.
*/
DataRef NewRef( int iIncrementAmount)
{
	// The clone is built from the inner wrapper this ref reads through, so it addresses the same
	// buffer; a ref at 4 asked for NewRef(6) yields a ref at 10, and this ref keeps its own
	// position.
	DataRef Clone = new DataRef( (ObjectWrapper) m_ByteArray.getValue(), m_iArrayIndex);
	Clone.IncrementIndex( iIncrementAmount);
	return Clone;
}


//**************************************************************************************
//***                        "GET" SOURCE DATA METHODS
//**************************************************************************************


//-------------------------------------------------------------------------------------/**
byte GetByte8( int iOffset)
{
	// Returned as a signed byte with no widening, so no masking is needed.
	return GetArray()[m_iArrayIndex + iOffset];
}


//-------------------------------------------------------------------------------------/**
short GetShort16( int iOffset)
{
	int iByteMask = 0x000000ff;
	int iReturnVal;
	
	// Masking with 0xff stops sign extension: byte 0x80 widens to 0xFFFFFF80 and is masked back to
	// 0x80 before shifting.
	iReturnVal = iByteMask & GetArray()[m_iArrayIndex + iOffset];
	iReturnVal = iReturnVal << 8;
	// The byte at the lower address is the high byte: {0x12, 0x34} gives 0x1234, and {0xFF, 0xFE}
	// gives 0xFFFE, which the short cast turns into -2.
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 1]);	
	return (short) iReturnVal;
}


//-------------------------------------------------------------------------------------/**
short GetIntelShort16( int iOffset)
{
	int iByteMask = 0x000000ff;
	int iReturnVal;
	
	// Reversed roles: the byte at offset+1 becomes the high byte, so {0x12, 0x34} gives 0x3412.
	iReturnVal = iByteMask & GetArray()[m_iArrayIndex + iOffset + 1];
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset]);
	return (short) iReturnVal;
}


//-------------------------------------------------------------------------------------/**
int GetInt32( int iOffset)
{
	int iByteMask = 0x000000ff;
	int iReturnVal; 
	
	// Four bytes, most significant first: {0x0A, 0x0B, 0x0C, 0x0D} gives 0x0A0B0C0D, and the top
	// bit of the first byte becomes the sign bit with no cast needed.
	iReturnVal = iByteMask & GetArray()[m_iArrayIndex + iOffset];
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 1]);
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 2]);
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 3]);
	return iReturnVal;
}


//-------------------------------------------------------------------------------------/**
int GetIntelInt32( int iOffset)
{
	int iByteMask = 0x000000ff;
	int iReturnVal = 0x00000000;
		
	// The value starts at zero, so this first shift changes nothing; bytes are taken from offset+3
	// down to offset, so {0x0D, 0x0C, 0x0B, 0x0A} gives 0x0A0B0C0D.
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 3]);
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 2]);
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 1]);
	iReturnVal = iReturnVal << 8;
	iReturnVal = iReturnVal | (iByteMask & GetArray()[m_iArrayIndex + iOffset + 0]);
	return iReturnVal;
}


//-------------------------------------------------------------------------------------/**
long GetLong64( int iOffset)
{
	// Each byte is widened to long and masked at 64 bits, so only 8 clean bits are shifted up
	// through the long.
	long lByteMask = 0x00000000000000ffL;
	long lReturnVal;
		
	// Eight bytes, most significant first, in the same pattern as GetInt32.
	lReturnVal = lByteMask & GetArray()[m_iArrayIndex + iOffset];
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[ m_iArrayIndex + iOffset + 1]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 2]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 3]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 4]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 5]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 6]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 7]);
	return lReturnVal;
}

//-------------------------------------------------------------------------------------/**
long GetIntelLong64( int iOffset)
{
	long lByteMask = 0x00000000000000ffL;
	long lReturnVal = 0x0000000000000000L;
		
	// Bytes are taken from offset+7 down to offset, so the byte at offset ends up as the lowest 8
	// bits.
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 7]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 6]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 5]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 4]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 3]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 2]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 1]);
	lReturnVal = lReturnVal << 8;
	lReturnVal = lReturnVal | (lByteMask & GetArray()[m_iArrayIndex + iOffset + 0]);
	return lReturnVal;
}

//-------------------------------------------------------------------------------------/**
float GetFloat32( int iOffset)
{
	// Reinterprets the four most-significant-first bytes as IEEE 754 single-precision bits; {0x3F,
	// 0x80, 0x00, 0x00} gives 1.0f.
	return Float.intBitsToFloat( GetInt32( iOffset));
}


//-------------------------------------------------------------------------------------/**
double GetDouble64( int iOffset)
{
	// Same for double over eight bytes; {0x3F, 0xF0, 0, 0, 0, 0, 0, 0} gives 1.0.
	return Double.longBitsToDouble( GetLong64( iOffset));
}


//-------------------------------------------------------------------------------------/**
byte[] GetNBytes( int iNumBytes, int iOffset)
{
	// Returns a new array holding bytes index+offset through index+offset+iNumBytes-1, so later
	// writes to either array do not reach the other; iNumBytes 0 gives an empty array.
	byte returnval[] = new byte[iNumBytes];
	
	for( int i = 0; i < iNumBytes; i++)
		returnval[i] = GetArray()[m_iArrayIndex + iOffset + i];
	return returnval;
}


//**************************************************************************************
//***                       "SET" DESTINATION DATA METHODS
//**************************************************************************************


//-------------------------------------------------------------------------------------/**
void SetByte8( byte NewByteValue, int iOffset)
{
	GetArray()[m_iArrayIndex + iOffset] = NewByteValue;	
}


//-------------------------------------------------------------------------------------/**
void SetShort16( short sNewShortValue, int iOffset)
{
	// The short is sign-extended when widened to int, but the mask 0xff00 keeps only bits 8 to 15,
	// so shifting right by 8 yields the high byte; 0x1234 writes 0x12 and then 0x34.
	int iByteMask = 0x0000ff00;
	int iIthByte = iByteMask & sNewShortValue;
			
	GetArray()[m_iArrayIndex + iOffset] = (byte) (iIthByte >>> 8);
	// The mask becomes 0x00ff to isolate the low byte.
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & sNewShortValue;
	GetArray()[m_iArrayIndex + iOffset+1] = (byte) iIthByte;
	iByteMask = iByteMask >>> 8;	
}


//-------------------------------------------------------------------------------------/**
void SetIntelShort16( short sNewShortValue, int iOffset)
{
	int iByteMask = 0x0000ff00;
	int iIthByte = iByteMask & sNewShortValue;
		
	// Same two bytes as SetShort16 in swapped positions: 0x1234 writes 0x34 at offset and 0x12 at
	// offset+1.
	GetArray()[m_iArrayIndex + iOffset+1] = (byte) (iIthByte >>> 8);
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & sNewShortValue;
	GetArray()[m_iArrayIndex + iOffset] = (byte) iIthByte;
	iByteMask = iByteMask >>> 8;	
}


//-------------------------------------------------------------------------------------/**
void SetInt32( int iNewIntValue, int iOffset)
{
	// The mask starts on the top byte and moves down 8 bits per step, and each masked byte is
	// shifted back to the bottom before the byte cast; 0x0A0B0C0D writes 0x0A, 0x0B, 0x0C, 0x0D.
	// The unsigned shift makes the mask 0x00ff0000 after the first step, where a signed shift
	// would give 0xffff0000.
	int iByteMask = 0xff000000;
	int iIthByte = iByteMask & iNewIntValue;
	
	GetArray()[m_iArrayIndex + iOffset] = (byte) (iIthByte >>> 24);
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & iNewIntValue;
	GetArray()[m_iArrayIndex + iOffset+1] = (byte) (iIthByte >>> 16);
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & iNewIntValue;
	GetArray()[m_iArrayIndex + iOffset+2] = (byte) (iIthByte >>> 8);
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & iNewIntValue;
	GetArray()[m_iArrayIndex + iOffset+3] = (byte) iIthByte;
	iByteMask = iByteMask >>> 8;
}

//-------------------------------------------------------------------------------------/**
void SetIntelInt32( int iNewIntValue, int iOffset)
{
	int iByteMask = 0xff000000;
	int iIthByte = iByteMask & iNewIntValue;
	
	// Same masks with reversed positions: the top byte lands at offset+3, so 0x0A0B0C0D writes
	// 0x0D, 0x0C, 0x0B, 0x0A from offset upward.
	GetArray()[m_iArrayIndex + iOffset + 3] = (byte) (iIthByte >>> 24);
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & iNewIntValue;
	GetArray()[m_iArrayIndex + iOffset + 2] = (byte) (iIthByte >>> 16);
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & iNewIntValue;
	GetArray()[m_iArrayIndex + iOffset + 1] = (byte) (iIthByte >>> 8);
	iByteMask = iByteMask >>> 8;
	iIthByte = iByteMask & iNewIntValue;
	GetArray()[m_iArrayIndex + iOffset] = (byte) iIthByte;
	iByteMask = iByteMask >>> 8;
}

//-------------------------------------------------------------------------------------/**
void SetLong64( long lNewLongValue, int iOffset)
{
	long lByteMask = 0x00000000000000ff;
	// The mask starts as 0xFF00000000000000, and each unsigned shift moves it down one byte
	// without filling in sign bits.
	lByteMask = (lByteMask << 56);			
	long lIthByte = lByteMask & lNewLongValue;
			
	GetArray()[m_iArrayIndex + iOffset] = (byte) (lIthByte >>> 56);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+1] = (byte) (lIthByte >>> 48);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+2] = (byte) (lIthByte >>> 40);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+3] = (byte) (lIthByte >>> 32);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+4] = (byte) (lIthByte >>> 24);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+5] = (byte) (lIthByte >>> 16);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+6] = (byte) (lIthByte >>> 8);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+7] = (byte) lIthByte;
	lByteMask = lByteMask >>> 8;	
}

//-------------------------------------------------------------------------------------/**
void SetIntelLong64( long lNewLongValue, int iOffset)
{
	long lByteMask = 0x00000000000000ff;
	lByteMask = (lByteMask << 56);			
	long lIthByte = lByteMask & lNewLongValue;
			
	// The top byte lands at offset+7 and the lowest at offset, mirroring GetIntelLong64.
	GetArray()[m_iArrayIndex + iOffset + 7] = (byte) (lIthByte >>> 56);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset + 6] = (byte) (lIthByte >>> 48);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset + 5] = (byte) (lIthByte >>> 40);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset + 4] = (byte) (lIthByte >>> 32);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+3] = (byte) (lIthByte >>> 24);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset + 2] = (byte) (lIthByte >>> 16);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset+1] = (byte) (lIthByte >>> 8);
	lByteMask = lByteMask >>> 8;
	lIthByte = lByteMask & lNewLongValue;
	GetArray()[m_iArrayIndex + iOffset] = (byte) lIthByte;
	lByteMask = lByteMask >>> 8;	
}

//-------------------------------------------------------------------------------------/**
void SetFloat32( float fNewFloatValue, int iOffset)
{
	// Writes the IEEE 754 bits most significant first, matching GetFloat32; floatToIntBits maps
	// every NaN to one canonical bit pattern.
	SetInt32( Float.floatToIntBits( fNewFloatValue), iOffset);
}


//-------------------------------------------------------------------------------------/**
void SetDouble64( double dNewDoubleValue, int iOffset)
{
	// Same for double through SetLong64, matching GetDouble64.
	SetLong64( Double.doubleToLongBits( dNewDoubleValue), iOffset);
}


//-------------------------------------------------------------------------------------/**
void SetNBytes( byte[] aNewByteArray, int iNumBytes, int iOffset)
{
	// Fetched once before the loop; copies aNewByteArray[0] through aNewByteArray[iNumBytes-1] to
	// index+offset onward, so the source must hold at least iNumBytes elements.
	byte aThisArray[] = GetArray();
	
	for( int i = 0; i < iNumBytes; i++)
		aThisArray[m_iArrayIndex + i + iOffset] = aNewByteArray[i];
}

//**************************************************************************************
//******              INLINED CONSTANT INDEX SOURCE AND DEST DATA METHODS
//**************************************************************************************


//-------------------------------------------------------------------------------------/**
final byte GetByte8()
{
	// These offset-free getters read exactly at the current index.
	return GetByte8( 0);
}


//-------------------------------------------------------------------------------------/**
final short GetShort16()
{
	return GetShort16( 0);
}


//-------------------------------------------------------------------------------------/**
final short GetIntelShort16()
{
	return GetIntelShort16( 0);
}


//-------------------------------------------------------------------------------------/**
final int GetInt32()
{
	return GetInt32( 0);
}


//-------------------------------------------------------------------------------------/**
final int GetIntelInt32()
{
	return GetIntelInt32( 0);
}


//-------------------------------------------------------------------------------------/**
final long GetLong64()
{
	return GetLong64( 0);
}


//-------------------------------------------------------------------------------------/**
final long GetIntelLong64()
{
	return GetIntelLong64( 0);
}

//-------------------------------------------------------------------------------------/**
final float GetFloat32()
{
	return GetFloat32( 0);
}


//-------------------------------------------------------------------------------------/**
final double GetDouble64()
{
	return GetDouble64( 0);
}


//-------------------------------------------------------------------------------------/**
byte[] GetNBytes( int iNumBytes)
{
	// Copies iNumBytes bytes starting exactly at the current index.
	return GetNBytes( iNumBytes, 0);
}


//-------------------------------------------------------------------------------------/**
final void SetByte8( byte NewByteValue)
{
	// These offset-free setters write exactly at the current index.
	SetByte8( NewByteValue, 0);
}


//-------------------------------------------------------------------------------------/**
final void SetShort16( short sNewShortValue)
{
	SetShort16( sNewShortValue, 0);
}


//-------------------------------------------------------------------------------------/**
final void SetIntelShort16( short sNewShortValue)
{
	SetIntelShort16( sNewShortValue, 0);
}

//-------------------------------------------------------------------------------------/**
final void SetInt32( int iNewIntValue)
{
	SetInt32( iNewIntValue, 0);
}


//-------------------------------------------------------------------------------------/**
final void SetIntelInt32( int iNewIntValue)
{
	SetIntelInt32( iNewIntValue, 0);
}

//-------------------------------------------------------------------------------------/**
final void SetLong64( long lNewLongValue)
{
	SetLong64( lNewLongValue, 0);
}


//-------------------------------------------------------------------------------------/**
final void SetIntelLong64( long lNewLongValue)
{
	SetIntelLong64( lNewLongValue, 0);
}

//-------------------------------------------------------------------------------------/**
final void SetFloat32( float fNewFloatValue)
{
	SetFloat32( fNewFloatValue, 0);
}


//-------------------------------------------------------------------------------------/**
final void SetDouble64( double dNewDoubleValue)
{
	SetDouble64( dNewDoubleValue, 0);
}


//-------------------------------------------------------------------------------------/**
final void SetNBytes( byte aNewByteArray[], int iNumBytes)
{
	SetNBytes( aNewByteArray, iNumBytes, 0);
}


//-------------------------------------------------------------------------------------/**
static void CastArray( Object fromArray, ObjectWrapper toArray)
{
	// -1 means no supported type has been found, and it stays so unless a scan below matches.
	int fromType = -1, toType = -1;

	Assertion.Assert( fromArray != null);
	Assertion.Assert( toArray.getValue() != null);

	// The type code is found by scanning ArrayTypes; an array of primitives matches exactly one
	// entry, while an array of objects matches none and fails the assertion below.
	for( int i = 0; i < Array.getLength( ArrayTypes); i++)
		if( ArrayTypes[i].isInstance( fromArray))
			fromType = i;
	for( int i = 0; i < Array.getLength( ArrayTypes); i++)
		if( ArrayTypes[i].isInstance( toArray.getValue()))
			toType = i;
	Assertion.Assert( fromType != -1 && toType != -1);

	int fromElementSize = ArrayElementSizes[fromType];
	int toElementSize = ArrayElementSizes[toType];
	// Total byte count of the source; 3 shorts give 6.
	int iDataSize = ArrayElementSizes[fromType] * Array.getLength( fromArray);
	
	// The target element width must divide the source bytes exactly: 6 bytes can become 3 shorts
	// or 6 bytes, but not ints, since 6 % 4 is 2.
	Assertion.Assert( ((ArrayElementSizes[fromType] * Array.getLength( fromArray)) % toElementSize) == 0);

	DataRef dataBuffer = null;

	// A non-byte source is first written into a fresh buffer, element i at byte i times its width,
	// most significant byte first, through this class's setters; a byte source is used as the
	// buffer without this step.
	if( fromType != kBYTE)
	{
		byte[] data = new byte[iDataSize];

		dataBuffer = new DataRef( new ObjectWrapper( data), 0);	
		for( int i = 0; i < Array.getLength( fromArray); i++)
			switch( fromType)
			{
				case kBOOL:
					// Each boolean becomes one byte, 1 for true and 0 for false.
					if( ((boolean[]) fromArray)[i])
						dataBuffer.SetByte8( (byte) 1, (i) * fromElementSize);
					else
						dataBuffer.SetByte8( (byte) 0, (i) * fromElementSize);
					break;
				case kCHAR:
					// A char is written as its 16-bit value; the short cast keeps all 16 bits.
					dataBuffer.SetShort16( (short) ((char[]) fromArray)[i], (i) * fromElementSize);
					break;
				case kSHORT:
					dataBuffer.SetShort16( ((short[]) fromArray)[i], (i) * fromElementSize);
					break;
				case kINT:
					dataBuffer.SetInt32( ((int[]) fromArray)[i], (i) * fromElementSize);
					break;
				case kLONG:
					dataBuffer.SetLong64( ((long[]) fromArray)[i], (i) * fromElementSize);
					break;
				case kFLOAT:
					dataBuffer.SetFloat32( ((float[]) fromArray)[i], (i) * fromElementSize);
					break;
				case kDOUBLE:
					dataBuffer.SetDouble64( ((double[]) fromArray)[i], (i) * fromElementSize);
					break;
				default:
					Assertion.Assert(false);
			}
	}
	else
		dataBuffer = new DataRef( new ObjectWrapper( (byte[]) fromArray), 0);
	// A byte target takes the buffer's array as it stands, with no per-element read.
	if( toType == kBYTE)
	{
		toArray.setValue( dataBuffer.GetArray());
		return;
	}
	// The element count comes from the byte total; double[2] is 16 bytes, which gives 4 ints or 8
	// shorts.
	int iNumReturnElements = iDataSize / toElementSize;
	
	// Each element is read back most significant byte first, so int[]{0x00010002} cast to short[]
	// gives {1, 2} from the bytes 00 01 00 02.
	switch( toType)
	{
		case kBOOL:
			boolean[] returnval0 = new boolean[iNumReturnElements];
		
			// Any nonzero byte reads as true, not only 1.
			for( int i = 0; i < iNumReturnElements; i++)
				if( dataBuffer.GetByte8( i * toElementSize) == 0)
					returnval0[i] = false;
				else
					returnval0[i] = true;
			toArray.setValue( returnval0);
			break;
		case kCHAR:
			char[] returnval1 = new char[iNumReturnElements];
					
			// A short read back is cast to char with its bits unchanged, so char values survive a
			// round trip through any type of matching width.
			for( int i = 0; i < iNumReturnElements; i++)
				returnval1[i] = (char) dataBuffer.GetShort16( i * toElementSize);
			toArray.setValue( returnval1);
			break;
		case kSHORT:
			short[] returnval2 = new short[iNumReturnElements];
			
			for( int i = 0; i < iNumReturnElements; i++)
				returnval2[i] = dataBuffer.GetShort16( i * toElementSize);
			toArray.setValue( returnval2);
			break;
		case kINT:
			int[] returnval3 = new int[iNumReturnElements];
			
			for( int i = 0; i < iNumReturnElements; i++)
				returnval3[i] = dataBuffer.GetInt32( i * toElementSize);
			toArray.setValue( returnval3);
			break;
		case kLONG:
			long[] returnval4 = new long[iNumReturnElements];
			
			for( int i = 0; i < iNumReturnElements; i++)
				returnval4[i] = dataBuffer.GetLong64( i * toElementSize);
			toArray.setValue( returnval4);
			break;
		case kFLOAT:
			float[] returnval5 = new float[iNumReturnElements];
			
			for( int i = 0; i < iNumReturnElements; i++)
				returnval5[i] = dataBuffer.GetFloat32( i * toElementSize);
			toArray.setValue( returnval5);
			break;
		case kDOUBLE:
			double[] returnval6 = new double[iNumReturnElements];
			
			for( int i = 0; i < iNumReturnElements; i++)
				returnval6[i] = dataBuffer.GetDouble64( i * toElementSize);
			toArray.setValue( returnval6);
			break;
		default:
			Assertion.Assert(false);
	}
}


//-------------------------------------------------------------------------------------/**
/**
	Converts the values of fromArray element by element into a new array
	of toArray's element type and stores it in toArray
		toArray is modified
		fromArray is unaffected

	throws DSInvalidCastException if either array type is not supported
*/
static void CastArrayByValue( Object fromArray, ObjectWrapper toArray) throws DSInvalidCastException
{
	// Unlike CastArray, this keeps the element count and converts values instead of reinterpreting
	// bytes.
	int fromType = -1, toType = -1, numElements = Array.getLength( fromArray);

	Assertion.Assert( fromArray != null);
	Assertion.Assert( toArray.getValue() != null);

	for( int i = 0; i < Array.getLength( ArrayTypes); i++)
		if( ArrayTypes[i].isInstance( fromArray))
			fromType = i;
	for( int i = 0; i < Array.getLength( ArrayTypes); i++)
		if( ArrayTypes[i].isInstance( toArray.getValue()))
			toType = i;
	// An unsupported array type is reported by exception here, where CastArray only asserts.
	if( fromType == -1 || toType == -1)
		throw new DSInvalidCastException( VariantCast.kInvalidCast);

	// Every source element is boxed as a Number, so the second switch needs one conversion call
	// per target type whatever the source type was.
	Number fromAsObjects[] = new Number[numElements];

	switch( fromType)
	{
		case kBYTE:
			for( int i = 0; i < numElements; i++)
				fromAsObjects[i] = new Byte( ((byte[]) fromArray)[i]);
			break;
		case kBOOL:
			// Booleans become Byte 1 or 0, so a boolean source converts to 1 or 0 in every numeric
			// target.
			for( int i = 0; i < numElements; i++)
				if( ((boolean[]) fromArray)[i])
					fromAsObjects[i] = new Byte( (byte) 1);
				else
					fromAsObjects[i] = new Byte( (byte) 0);
			break;				
		case kCHAR:
			for( int i = 0; i < numElements; i++)
				fromAsObjects[i] = new Integer( ((char[]) fromArray)[i]);
			break;
		case kSHORT:
			for( int i = 0; i < numElements; i++)
				fromAsObjects[i] = new Short( ((short[]) fromArray)[i]);
			break;
		case kINT:
			for( int i = 0; i < numElements; i++)
				fromAsObjects[i] = new Integer( ((int[]) fromArray)[i]);
			break;
		case kLONG:
			for( int i = 0; i < numElements; i++)
				fromAsObjects[i] = new Long( ((long[]) fromArray)[i]);
			break;
		case kFLOAT:
			for( int i = 0; i < numElements; i++)
				fromAsObjects[i] = new Float( ((float[]) fromArray)[i]);
			break;
		case kDOUBLE:
			for( int i = 0; i < numElements; i++)
				fromAsObjects[i] = new Double( ((double[]) fromArray)[i]);
			break;
		default:
			Assertion.Assert(false);
	}
	// Conversions follow Java's primitive rules through Number: integral narrowing keeps the low
	// bits, so int 300 becomes byte 44, and floating to integral truncates toward zero, so 3.9
	// becomes int 3.
	switch( toType)
	{
		case kBYTE:
			byte[] returnval1 = new byte[numElements];
			
			for( int i = 0; i < numElements; i++)
				returnval1[i] = fromAsObjects[i].byteValue();
			toArray.setValue( returnval1);
			break;
		case kBOOL:
			boolean[] returnval0 = new boolean[numElements];
			
			// Only the low 8 bits decide: int 256 has byteValue 0 and so becomes false, and 0.5
			// also becomes false.
			for( int i = 0; i < numElements; i++)
				if( fromAsObjects[i].byteValue() == 0)
					returnval0[i] = false;
				else
					returnval0[i] = true;
			toArray.setValue( returnval0);
			break;
		case kCHAR:
			char[] returnval2 = new char[numElements];
			
			// Goes through shortValue first, so int 70000 becomes 4464 (70000 minus 65536) before
			// the char cast.
			for( int i = 0; i < numElements; i++)
				returnval2[i] = (char) fromAsObjects[i].shortValue();
			toArray.setValue( returnval2);
			break;
		case kSHORT:
			short[] returnval3 = new short[numElements];
			
			for( int i = 0; i < numElements; i++)
				returnval3[i] = fromAsObjects[i].shortValue();
			toArray.setValue( returnval3);
			break;
		case kINT:
			int[] returnval4 = new int[numElements];
			
			for( int i = 0; i < numElements; i++)
				returnval4[i] = fromAsObjects[i].intValue();
			toArray.setValue( returnval4);
			break;
		case kLONG:
			long[] returnval5 = new long[numElements];
			
			for( int i = 0; i < numElements; i++)
				returnval5[i] = fromAsObjects[i].longValue();
			toArray.setValue( returnval5);
			break;
		case kFLOAT:
			float[] returnval6 = new float[numElements];
			
			for( int i = 0; i < numElements; i++)
				returnval6[i] = fromAsObjects[i].floatValue();
			toArray.setValue( returnval6);
			break;
		case kDOUBLE:
			double[] returnval7 = new double[numElements];
			
			for( int i = 0; i < numElements; i++)
				returnval7[i] = fromAsObjects[i].doubleValue();
			toArray.setValue( returnval7);
			break;
		default:
	}
}

//-------------------------------------------------------------------------------------/**
private static Object GetSubArray( Object pArray, int ArrayType, int nOffset, int nToCopy, int nRows)
{
	// Stays null, and is returned as null, for a type code with no case.
	Object returnVal = null;	
	// With nOffset 1, nRows 3 and nToCopy 2, source elements 1 and 4 are copied into a new array
	// of 2.
	switch( ArrayType)
	{
		case kBYTE:
			returnVal = new byte[nToCopy];
			// Source element i sits at i*nRows+nOffset: a run from nOffset when nRows is 1.
			for( int i = 0; i < nToCopy; i++)
				((byte[]) returnVal)[i] = ((byte[]) pArray)[i*nRows+nOffset];
			break;
		case kCHAR:
			returnVal = new char[nToCopy];
			for( int i = 0; i < nToCopy; i++)
				((char[]) returnVal)[i] = ((char[]) pArray)[i*nRows+nOffset];
			break;
		case kSHORT:
			returnVal = new short[nToCopy];
			for( int i = 0; i < nToCopy; i++)
				((short[]) returnVal)[i] = ((short[]) pArray)[i*nRows+nOffset];
			break;
		case kINT:
			returnVal = new int[nToCopy];
			for( int i = 0; i < nToCopy; i++)
				((int[]) returnVal)[i] = ((int[]) pArray)[i*nRows+nOffset];
			break;
		case kLONG:
			returnVal = new long[nToCopy];
			for( int i = 0; i < nToCopy; i++)
				((long[]) returnVal)[i] = ((long[]) pArray)[i*nRows+nOffset];
			break;
		case kFLOAT:
			returnVal = new float[nToCopy];
			for( int i = 0; i < nToCopy; i++)
				((float[]) returnVal)[i] = ((float[]) pArray)[i*nRows+nOffset];
			break;
		case kDOUBLE:
			returnVal = new double[nToCopy];
			for( int i = 0; i < nToCopy; i++)
				((double[]) returnVal)[i] = ((double[]) pArray)[i*nRows+nOffset];
			break;
		case kBOOL:
			returnVal = new boolean[nToCopy];
			for( int i = 0; i < nToCopy; i++)
				((boolean[]) returnVal)[i] = ((boolean[]) pArray)[i*nRows+nOffset];
			break;
		default:
	}
	return returnVal;
}


//-------------------------------------------------------------------------------------/**
/**
	Takes the single dimension arrays and splits it into an Object[] of
	the sub arrays
*/
static Object[] PartitionArray( Object pArray, int iDimSize)
{
	// Array.getLength throws IllegalArgumentException when pArray is not an array.
	int iArrayLen = Array.getLength( pArray);
		
	// The length must split evenly into runs of iDimSize; an iDimSize of 0 makes this modulo throw
	// ArithmeticException.
	Assertion.Assert( iArrayLen % iDimSize == 0);

	// The code defaults to 0, which is kBYTE, when no entry of ArrayTypes matches.
	int ArrayType = 0;
	
	for( int i = 0; i < Array.getLength( ArrayTypes); i++)
		if( ArrayTypes[i].isInstance( pArray))
			ArrayType = i;

	// Number of sub-arrays; an empty input gives an empty result.
	int iBaseLen = iArrayLen / iDimSize;
	Object returnVal[] = new Object[iBaseLen];
	
	// Sub-array k takes the k-th run of iDimSize elements, as the data is stored row by row. For
	// example, a 6-element array with iDimSize 3 gives iBaseLen 2: sub-array 0 is {a0,a1,a2} and
	// sub-array 1 is {a3,a4,a5}.
	for( int i = 0; i < iBaseLen; i++)
		returnVal[i] = GetSubArray( pArray, ArrayType, i*iDimSize, iDimSize, 1);
	// Each sub-array is a new array from GetSubArray, so writes to it do not reach pArray.
	return returnVal;
}


}
