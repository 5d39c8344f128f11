// Stand-in for the game engine's runtime: its drawing surface, only handed on.
package Runtime;

public class SurfaceView
{
	public static SurfaceView inst;
}
