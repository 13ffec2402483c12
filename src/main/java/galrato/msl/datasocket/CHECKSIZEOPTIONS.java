package galrato.msl.datasocket;

/*
	Options for DSTP_CheckSize and ParserCheckSizes
*/

final class CHECKSIZEOPTIONS
{
	/**
	  * Options for PreDSTP_CheckSize
	  */
	final static byte kFD_CSMustMatchRemaining = 0x01;
	/**
	 * Each option is its own bit, so options can be ORed together.
	 */
	final static byte kFD_CSCheckData = 0x02;
	final static byte kFD_CSFixSizes =  0x04;

}
