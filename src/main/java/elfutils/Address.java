/*
 * Numeric address whose arithmetic returns new AbsoluteAddress objects; toString prints lowercase
 * hex, so 255 prints as 0xff.
 */
package elfutils;

public abstract class Address
{
    public abstract long longValue();

    public Address add(final long offset)
    {
        return new AbsoluteAddress(longValue() + offset);
    }

    public Address subtract(final Address other)
    {
        return new AbsoluteAddress(longValue() - other.longValue());
    }

    @Override
    public String toString()
    {
        return "0x" + Long.toHexString(longValue());
    }
}
