/*
 * Section of NUL-terminated strings that other tables refer to by byte offset; the writer replaces
 * its data with a freshly built table.
 */
package elfutils;

import java.nio.charset.StandardCharsets;

public final class StringTableSection extends Section
{
    public StringTableSection(final char [] name, final int type, final long flags, final Address address,
            final long offset, final long alignment, final byte [] data)
    {
        super(name, type, flags, address, offset, alignment);
        this.data = data;
    }

    /**
     * The NUL-terminated string at the given index.
     */
    public char [] getString(final int index)
    {
        int end = index;
        // Bytes 0 a b 0 read at index 1 give "ab", and at index 0 an empty name; with no later
        // zero the scan throws ArrayIndexOutOfBoundsException.
        while (this.data[end] != 0)
        {
            end++;
        }
        return new String(this.data, index, end - index, StandardCharsets.UTF_8).toCharArray();
    }
}
