// Stand-in for the game engine's runtime: the object's creation data.
package RunLoop;

public class CCreateObjectInfo
{
}
