package galrato.msl.datasocket;

/**
 * Never created or thrown itself; it only hosts Assert, which signals failure with an unchecked
 * RuntimeException that has no message.
 */
class Assertion extends Throwable
{
	// ctor
	private Assertion()
	{
	}
	
	
	/*
		Duplicates the assert macro from CVI: prints a message
		and throws a RuntimeException.
	*/
	static void Assert(boolean bExpression)
	{
		if (bExpression == false)
		{	
			System.out.println("Assertion Failed");
			throw new RuntimeException();
		}
	}
}
