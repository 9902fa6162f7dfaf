/*
 * A symbol exposed only through its name, as a char array.
 */
package elfutils;

public interface Symbol
{
    char [] getName();
}
