/*
 * A format parser whose Read and Write both throw a not-implemented DSException at once, so
 * nothing is read or written.
 */
package galrato.msl.datasocket;

class CWBMPParser extends CWDataParser
{
	void	Read (CWIstream pstream , CWFlex pfd)
		throws DSException
	{
		throw new DSException(DSException.kE_NOTIMPL); 	// Not implemented
	}
	void	Write(CWIstream pstream , CWFlex pfd)
		throws DSException
	{
		throw new DSException(DSException.kE_NOTIMPL); 	// Not implemented
	}
};
