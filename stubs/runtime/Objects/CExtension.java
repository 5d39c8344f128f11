// Stand-in for the game engine's runtime: the object that hosts an extension.
package Objects;

import java.util.ArrayList;
import java.util.List;

public class CExtension
{
	/** The condition numbers of the pushed events, in the order they were raised. */
	public final List<Integer> events = new ArrayList<Integer>();

	public void pushEvent(int code, int param)
	{
		events.add(code);
	}
}
