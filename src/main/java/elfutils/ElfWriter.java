/*
 * The writer changes section data before it computes the layout, so the order of steps matters.
 * One pass records names, sets each symbol table's sh_link and sh_info, and rebuilds its symbol
 * and string bytes; after that the joined names become the data of the section named .shstrtab.
 * Only then are offsets computed from the final sizes and written out.
 */
package elfutils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an ELF64 file without program headers: the header, each section's bytes, then the
 * section header table. It makes the bytes of the section names and of the symbol tables and their
 * string tables.
 */
public final class ElfWriter
{
    private final ErrorHandler context;
    private boolean strict;
    private int version = 1;

    public ElfWriter(final ErrorHandler context)
    {
        this.context = context;
    }

    /**
     * When strict, a symbol whose section is not written is reported; its sectionIndex is written
     * either way.
     */
    public void setStrict(final boolean strict)
    {
        this.strict = strict;
    }

    public void setVersion(final int version)
    {
        this.version = version;
    }

    public void write(final ElfFile file, final OutputBuffer out)
    {
        // List index i is written as section index i + 1, after the null header; the indexOf calls
        // depend on this numbering.
        final List<Section> sections = Arrays.asList(file.sections);
        final int count = sections.size();
        final char [][] names = new char[count][];
        final int [] links = new int[count];
        final int [] infos = new int[count];
        int shstrndx = 0;
        for (int i = 0; i < count; i++)
        {
            final Section section = sections.get(i);
            names[i] = section.getName();
            // The last section named .shstrtab wins; if there is none, shstrndx stays 0 and no
            // section receives the name bytes.
            shstrndx = String.valueOf(names[i]).equals(".shstrtab") ? i + 1 : shstrndx;
            if (section instanceof SymbolTableSection)
            {
                final SymbolTableSection table = (SymbolTableSection)section;
                // A string table that is not among the sections makes indexOf return -1, so
                // sh_link becomes 0.
                links[i] = sections.indexOf(table.stringTable) + 1;
                // one past the last of the local (STB_LOCAL) symbols at the table's head
                infos[i] = 1;
                // Symbol bindings [0, 0, 1] stop the loop at 3, counting the null symbol plus two
                // locals.
                while (infos[i] <= table.symbols.length && table.symbols[infos[i] - 1].info >> 4 == 0)
                {
                    infos[i]++;
                }
                // This must run before the layout, because it replaces the sizes of table.data and
                // its string table.
                writeSymbols(table, sections, file.getByteOrder());
            }
        }
        final int [] nameOffsets = new int[count];
        final byte [] sectionNames = strings(names, nameOffsets);
        if (shstrndx > 0)
        {
            sections.get(shstrndx - 1).data = sectionNames;
        }

        final long [] offsets = new long[count];
        long end = 64;
        for (int i = 0; i < count; i++)
        {
            // For example, end 70 with alignment 16 gives the offset 80.
            offsets[i] = aligned(end, sections.get(i).alignment);
            end = offsets[i] + sections.get(i).data.length;
        }
        final long shoff = aligned(end, 8);

        // Arrays.copyOf pads these eight bytes to 16 with zeros; version is also written as
        // e_version.
        final byte [] ident = {0x7f, 'E', 'L', 'F', 2, (byte)(file.getByteOrder() == ByteOrder.BIG_ENDIAN ? 2 : 1),
            (byte)this.version, (byte)file.osAbi};
        // This writes exactly 64 bytes: no program headers, e_ehsize and e_shentsize both 64, and
        // e_shnum counting the null header.
        out.reserve(64).put(Arrays.copyOf(ident, 16)).putShort((short)file.type).putShort((short)file.machine)
                .putInt(this.version).putLong(file.entry).putLong(0).putLong(shoff).putInt(file.flags)
                .putShort((short)64).putShort((short)0).putShort((short)0).putShort((short)64)
                .putShort((short)(count + 1)).putShort((short)shstrndx);
        for (int i = 0; i < count; i++)
        {
            // Offsets grow with i, so padTo only ever adds zeros.
            out.padTo(offsets[i]);
            out.reserve(sections.get(i).data.length).put(sections.get(i).data);
        }
        out.padTo(shoff);
        out.reserve(64).put(new byte[64]);
        for (int i = 0; i < count; i++)
        {
            final Section section = sections.get(i);
            // sh_offset comes from the layout, not section.offset; sh_entsize is 24 for symbol
            // tables and 0 otherwise.
            out.reserve(64).putInt(nameOffsets[i]).putInt(section.type).putLong(section.flags)
                    .putLong(section.address.longValue()).putLong(offsets[i]).putLong(section.data.length)
                    .putInt(links[i]).putInt(infos[i]).putLong(section.alignment)
                    .putLong(section instanceof SymbolTableSection ? 24 : 0);
        }
    }

    /**
     * Makes the table's bytes, the null symbol then its symbols, and the bytes of its string table.
     */
    private void writeSymbols(final SymbolTableSection table, final List<Section> sections, final ByteOrder order)
    {
        final char [][] names = new char[table.symbols.length][];
        for (int s = 0; s < names.length; s++)
        {
            names[s] = table.symbols[s].getName();
        }
        final int [] nameOffsets = new int[names.length];
        // The string table's bytes are replaced by a table that holds only these names.
        table.stringTable.data = strings(names, nameOffsets);

        final OutputBuffer entries = new OutputBuffer(order, 24 * (names.length + 1));
        entries.reserve(24).put(new byte[24]);
        for (int s = 0; s < names.length; s++)
        {
            final SymbolEntry symbol = table.symbols[s];
            // A section at list index 2 gives index 3; a null section, or one that is not written,
            // gives 0.
            int sectionIndex = sections.indexOf(symbol.section) + 1;
            if (sectionIndex == 0)
            {
                if (symbol.section != null && this.strict)
                {
                    final ElfException error = new ElfException();
                    error.code = 8;
                    error.arguments = new String[]{String.valueOf(symbol.getName())};
                    this.context.report(null, null, error);
                }
                // Falls back to the index read from the file; only a non-null section is reported,
                // only when strict, and writing goes on.
                sectionIndex = symbol.sectionIndex;
            }
            entries.reserve(24).putInt(nameOffsets[s]).put((byte)symbol.info).put((byte)symbol.other)
                    .putShort((short)sectionIndex).putLong(symbol.value).putLong(symbol.size);
        }
        table.data = entries.toByteArray();
    }

    /**
     * A string table of the names after a leading NUL; offsets receives where each name starts.
     */
    private static byte [] strings(final char [][] names, final int [] offsets)
    {
        final ByteArrayOutputStream table = new ByteArrayOutputStream();
        // A leading NUL makes offset 0 the empty name; names a and bc give 0 a 0 b c 0 with
        // offsets 1 and 3, and duplicates are stored twice.
        table.write(0);
        for (int i = 0; i < names.length; i++)
        {
            offsets[i] = table.size();
            final byte [] name = String.valueOf(names[i]).getBytes(StandardCharsets.UTF_8);
            table.write(name, 0, name.length);
            table.write(0);
        }
        return table.toByteArray();
    }

    private static long aligned(final long offset, final long alignment)
    {
        // (70 + 15) / 16 * 16 = 80; an alignment of 0 or 1 leaves the offset unchanged.
        return alignment > 1 ? (offset + alignment - 1) / alignment * alignment : offset;
    }
}
