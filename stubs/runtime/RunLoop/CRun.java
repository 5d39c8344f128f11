// Stand-in for the game engine's runtime: the run loop, only handed on to the actions.
package RunLoop;

public class CRun
{
}
