// Stand-in for the game engine's runtime: the value that an expression returns.
package Expressions;

public class CValue
{
	private int intValue;
	private String stringValue;

	public CValue(int value)
	{
		forceInt(value);
	}

	public void forceInt(int value)
	{
		intValue = value;
		stringValue = null;
	}

	public void forceString(String value)
	{
		stringValue = value;
	}

	public int getInt()
	{
		return intValue;
	}

	public String getString()
	{
		return stringValue;
	}
}
