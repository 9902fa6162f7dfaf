/*
 * Address with a fixed numeric value; every Address operation returns one of these.
 */
package elfutils;

public final class AbsoluteAddress extends Address
{
    private final long value;

    public AbsoluteAddress(final long value)
    {
        this.value = value;
    }

    @Override
    public long longValue()
    {
        return this.value;
    }
}
