// Stand-in for the game engine's runtime: an action's parameters.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final String[] params;

	public CActExtension(String... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rhPtr, int num)
	{
		return params[num];
	}
}
