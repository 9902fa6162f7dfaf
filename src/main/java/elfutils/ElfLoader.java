/*
 * Parses an ELF64 image held wholly in memory in three passes. Section headers become typed
 * Section objects named from the section-name table. Symbol tables are decoded only after that,
 * because they link to other sections. Program headers then become segments, and each load segment
 * claims the sections whose file bytes it covers and rewrites their offsets. A failed read or a
 * bad magic throws ElfException with the path.
 */
package elfutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads ELF64 files: the header, the sections, the program headers and the symbol tables.
 */
public final class ElfLoader
{
    private final LoaderConfiguration configuration;

    public ElfLoader(final LoaderConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public static ElfFile load(final ElfLoader loader, final File file)
    {
        final byte [] bytes;
        try
        {
            bytes = Files.readAllBytes(file.toPath());
        }
        catch (final IOException e)
        {
            throw error(3, file);
        }
        // Needs all 16 bytes of e_ident plus the magic; otherwise code 4.
        if (bytes.length < 16 || bytes[0] != 0x7f || bytes[1] != 'E' || bytes[2] != 'L' || bytes[3] != 'F')
        {
            throw error(4, file);
        }
        final ElfFile elf = new ElfFile();
        elf.elfClass = bytes[4];
        // Any class but 2 returns at once with only elfClass set and throws nothing, so the caller
        // decides how to report it.
        if (elf.elfClass != 2)
        {
            return elf;
        }
        // EI_DATA 2 selects big-endian; every other value is read as little-endian.
        elf.byteOrder = bytes[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        final ByteBuffer in = ByteBuffer.wrap(bytes).order(elf.byteOrder);
        elf.osAbi = bytes[7] & 0xff;
        // ELF64 header offsets: e_type 16, e_machine 18, e_entry 24, e_flags 48; the masks keep
        // the 16-bit values unsigned.
        elf.type = in.getShort(16) & 0xffff;
        elf.machine = in.getShort(18) & 0xffff;
        elf.entry = in.getLong(24);
        elf.flags = in.getInt(48);

        // sections, named from the section-name table
        final int shoff = (int)in.getLong(40);
        final int shnum = in.getShort(60) & 0xffff;
        // Section headers are 64 bytes each, so shoff 0x1000 with index 5 puts the names header at
        // 0x1140; its sh_offset (+24) and sh_size (+32) frame the name bytes.
        final int shstrtab = shoff + 64 * (in.getShort(62) & 0xffff);
        final StringTableSection names = new StringTableSection(null, 3, 0, null, 0, 1,
                slice(bytes, in.getLong(shstrtab + 24), in.getLong(shstrtab + 32)));
        // Slot i - 1 holds file section i, leaving out the null header; shnum 0 gives an empty
        // array.
        elf.sections = new Section[Math.max(shnum - 1, 0)];
        for (int i = 1; i < shnum; i++)
        {
            final int header = shoff + 64 * i;
            final char [] name = names.getString(in.getInt(header));
            final int type = in.getInt(header + 4);
            final long flags = in.getLong(header + 8);
            final Address address = new AbsoluteAddress(in.getLong(header + 16));
            final long offset = in.getLong(header + 24);
            final long alignment = in.getLong(header + 48);
            final Section section;
            if (type == 1)
            {
                section = new ProgbitsSection(name, type, flags, address, offset, alignment);
            }
            else if (type == 3)
            {
                section = new StringTableSection(name, type, flags, address, offset, alignment, null);
            }
            else if (type == 2 || type == 11)
            {
                section = new SymbolTableSection(name, type, flags, address, offset, alignment);
            }
            else
            {
                section = new Section(name, type, flags, address, offset, alignment);
            }
            if (type != 8) // SHT_NOBITS
            {
                // NOBITS sections keep their empty data.
                section.data = slice(bytes, offset, in.getLong(header + 32));
            }
            elf.sections[i - 1] = section;
        }

        // symbol tables, once every section they name is there
        for (int i = 1; i < shnum; i++)
        {
            if (elf.sections[i - 1] instanceof SymbolTableSection)
            {
                final SymbolTableSection table = (SymbolTableSection)elf.sections[i - 1];
                // sh_link (+40) is the file index of the string table, hence the - 1; a link to a
                // section of another kind throws ClassCastException.
                table.stringTable = (StringTableSection)elf.sections[in.getInt(shoff + 64 * i + 40) - 1];
                final ByteBuffer entries = ByteBuffer.wrap(table.data).order(elf.byteOrder);
                // Entries are 24 bytes, and entry 0 is the null symbol, so a 96-byte table yields
                // three symbols read at 24, 48 and 72.
                table.symbols = new SymbolEntry[Math.max(table.data.length / 24 - 1, 0)];
                for (int s = 0; s < table.symbols.length; s++)
                {
                    final int entry = 24 * (s + 1);
                    final int sectionIndex = entries.getShort(entry + 6) & 0xffff;
                    // Elf64_Sym fields: st_name 0, st_info 4, st_other 5, st_shndx 6, st_value 8,
                    // st_size 16.
                    final SymbolEntry symbol = new SymbolEntry(table.stringTable.getString(entries.getInt(entry)),
                            entries.getLong(entry + 8), entries.getLong(entry + 16),
                            entries.get(entry + 4) & 0xff, entries.get(entry + 5) & 0xff, sectionIndex);
                    // indexes from SHN_LORESERVE (0xff00) up name no section
                    if (sectionIndex > 0 && sectionIndex < Math.min(shnum, 0xff00))
                    {
                        // Index 0 and reserved indexes leave section null; the raw sectionIndex is
                        // kept in every case.
                        symbol.section = elf.sections[sectionIndex - 1];
                    }
                    table.symbols[s] = symbol;
                }
            }
        }

        // program headers; a load segment holds the sections whose file bytes lie inside its own
        final int phoff = (int)in.getLong(32);
        // e_phnum (56) program headers of 56 bytes each, starting at e_phoff.
        elf.segments = new Segment[in.getShort(56) & 0xffff];
        for (int p = 0; p < elf.segments.length; p++)
        {
            final int header = phoff + 56 * p;
            final int type = in.getInt(header);
            // p_offset and p_filesz bound the segment in the file; the segment's address is
            // p_paddr (+24).
            final long start = in.getLong(header + 8);
            final long size = in.getLong(header + 32);
            final List<ElfSection> sections = new ArrayList<ElfSection>();
            // Only PT_LOAD segments collect sections; for other types the loop body never runs.
            for (int i = 1; type == 1 && i < shnum; i++)
            {
                // Bounds are read from the raw headers, not section.offset, so a rewrite by an
                // earlier segment does not change this test.
                final long offset = in.getLong(shoff + 64 * i + 24);
                final long end = offset + in.getLong(shoff + 64 * i + 32);
                final Section section = elf.sections[i - 1];
                if (section.type != 8 && offset >= start && offset < start + size && end <= start + size)
                {
                    // Made segment-relative: p_offset 0x1000 and sh_offset 0x1010 give 0x10.
                    section.offset = offset - start;
                    sections.add(section);
                }
            }
            elf.segments[p] = new Segment(type, new AbsoluteAddress(in.getLong(header + 24)), size,
                    sections.toArray(new ElfSection[sections.size()]));
        }
        return elf;
    }

    private static byte [] slice(final byte [] bytes, final long offset, final long size)
    {
        // A range past the end of bytes makes System.arraycopy throw IndexOutOfBoundsException.
        final byte [] slice = new byte[(int)size];
        System.arraycopy(bytes, (int)offset, slice, 0, slice.length);
        return slice;
    }

    private static ElfException error(final int code, final File file)
    {
        final ElfException error = new ElfException();
        error.code = code;
        error.arguments = new String[]{file.getPath()};
        return error;
    }

    /**
     * Throws when the condition does not hold.
     */
    public static void check(final boolean condition)
    {
        if (!condition)
        {
            throw new IllegalStateException("ELF check failed");
        }
    }

    public static boolean writeFile(final byte [] bytes, final int offset, final int length, final String path)
    {
        // try-with-resources closes the stream; an IOException from opening, writing or closing
        // returns false.
        try (final FileOutputStream out = new FileOutputStream(path))
        {
            out.write(bytes, offset, length);
            return true;
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /**
     * The file's sections that are instances of the type, in an array of that type.
     */
    public static Object [] findSections(final ElfFile file, final Class<?> type)
    {
        final List<Object> found = new ArrayList<Object>();
        for (final Section section : file.sections)
        {
            if (type.isInstance(section))
            {
                found.add(section);
            }
        }
        // Array.newInstance gives the result the runtime type of type, so a caller can cast it to,
        // for example, SymbolTableSection[]; no match gives an empty array.
        return found.toArray((Object [])Array.newInstance(type, found.size()));
    }
}
