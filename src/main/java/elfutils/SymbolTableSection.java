package elfutils;

/**
 * A SHT_SYMTAB or SHT_DYNSYM section; its symbols leave out the null symbol at index 0.
 */
public final class SymbolTableSection extends Section implements SymbolTable
{
    /**
     * Set by the loader from sh_link; the writer replaces its data with this table's names.
     */
    public StringTableSection stringTable;
    public SymbolEntry [] symbols = new SymbolEntry[0];

    public SymbolTableSection(final char [] name, final int type, final long flags, final Address address,
            final long offset, final long alignment)
    {
        super(name, type, flags, address, offset, alignment);
    }

    @Override
    public SymbolEntry [] getSymbols()
    {
        return this.symbols;
    }
}
