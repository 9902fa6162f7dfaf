/*
 * Wraps any throwable as message code 1, quoting the cause's toString.
 */
package elfutils;

public final class UnexpectedError extends ElfException
{
    public UnexpectedError(final Throwable cause)
    {
        initCause(cause);
        this.code = 1;
        this.arguments = new String[]{String.valueOf(cause)};
    }
}
