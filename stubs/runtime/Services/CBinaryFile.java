// Stand-in for the game engine's runtime: the extension's stored data.
package Services;

public class CBinaryFile
{
}
