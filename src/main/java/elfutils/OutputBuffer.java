package elfutils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A byte buffer in a given byte order that grows as it is written.
 */
public final class OutputBuffer
{
    private ByteBuffer buffer;

    public OutputBuffer(final ByteOrder order, final int initialCapacity)
    {
        this.buffer = ByteBuffer.allocate(initialCapacity).order(order);
    }

    /**
     * Makes room for count more bytes and returns the buffer to write them to.
     */
    public ByteBuffer reserve(final int count)
    {
        // A larger buffer replaces this one, so callers must write to the returned buffer, not to
        // an earlier one.
        if (this.buffer.remaining() < count)
        {
            // Capacity 64, position 60 and count 16 grow it to 128; an initial capacity of 0 still
            // grows to position + count.
            final ByteBuffer larger = ByteBuffer.allocate(Math.max(2 * this.buffer.capacity(),
                    this.buffer.position() + count)).order(this.buffer.order());
            this.buffer.flip();
            this.buffer = larger.put(this.buffer);
        }
        return this.buffer;
    }

    /**
     * Writes zeros up to the given offset.
     */
    public void padTo(final long offset)
    {
        // The offset must not be below size(); an equal offset writes nothing.
        final int padding = (int)(offset - size());
        reserve(padding).put(new byte[padding]);
    }

    public int size()
    {
        return this.buffer.position();
    }

    public byte [] toByteArray()
    {
        // Only the written bytes, not the spare capacity.
        return Arrays.copyOf(this.buffer.array(), size());
    }
}
