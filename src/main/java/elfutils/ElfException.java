/*
 * Runtime error that carries a one-based message code and string arguments; getMessage formats
 * MESSAGES[code - 1] with MessageFormat, so code 3 with argument a.elf reads "cannot read file
 * a.elf".
 */
package elfutils;

import java.text.MessageFormat;

public class ElfException extends RuntimeException
{
    /**
     * Code 7 takes three arguments: {0} is the section, {1} the expected type and {2} the type
     * found.
     */
    private static final String [] MESSAGES = {
        "unexpected error: {0}",
        "cannot write file {0}",
        "cannot read file {0}",
        "{0} is not an ELF file",
        "missing option {0}",
        "unsupported ELF class in {0}: only 64-bit ELF files (class 2) are read",
        "section {0} has type {2} where type {1} is expected",
        "symbol {0} refers to a section that is not written",
    };

    public int code;
    public String [] arguments;

    public ElfException unsupportedElfClass(final String file)
    {
        // Sets code 6 and returns this, so it can be built and thrown in one expression.
        this.code = 6;
        this.arguments = new String[]{file};
        return this;
    }

    @Override
    public String getMessage()
    {
        return MessageFormat.format(MESSAGES[this.code - 1], (Object[])this.arguments);
    }
}
