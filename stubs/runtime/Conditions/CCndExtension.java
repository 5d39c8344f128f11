// Stand-in for the game engine's runtime: a condition's parameters.
package Conditions;

public class CCndExtension
{
}
