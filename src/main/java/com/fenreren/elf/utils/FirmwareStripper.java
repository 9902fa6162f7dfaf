/*
 * Strips an ELF file down to a small image. It keeps only the sections named .debug.soar and
 * .shstrtab, then appends an empty .strtab and a new .symtab holding the symbols whose names
 * contain "_java" or "ON_". It drops all segments and writes the result to outputDir under
 * outputName plus the extension. execute runs these steps in order on one loaded ElfFile, which
 * buildSymbolTable reads and replaceSections changes in place before writeOutput serializes it.
 * Every failure, including those rethrown from writeOutput, ends in the catch of execute, which
 * prints the trace and reports an UnexpectedError.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductOptions;

import elfutils.AbsoluteAddress;
import elfutils.ElfException;
import elfutils.ElfFile;
import elfutils.ElfLoader;
import elfutils.ElfWriter;
import elfutils.LoaderConfiguration;
import elfutils.OutputBuffer;
import elfutils.Section;
import elfutils.Segment;
import elfutils.StringTableSection;
import elfutils.Symbol;
import elfutils.SymbolEntry;
import elfutils.SymbolTable;
import elfutils.SymbolTableSection;
import elfutils.UnexpectedError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FirmwareStripper extends Product
{
    /**
     * Name fragments matched by buildSymbolTable; a symbol is kept when ProductOptions.contains
     * finds either fragment in its name.
     */
    private static final char [] javaMarker = "_java".toCharArray();
    private static final char [] onMarker = "ON_".toCharArray();
    
    @Override
    public final void execute()
    {
        try
        {
            final FirmwareStripperOptions options = (FirmwareStripperOptions)this.options;
            final File exeFile = options.getExecutableFile();
            
            if (!exeFile.exists() || !exeFile.isFile())
                throw new IllegalAccessException("Executable is not a valid file");
            
            // 0) load the executable
            final LoaderConfiguration loaderConfiguration = new LoaderConfiguration();
            final ElfLoader loader = new ElfLoader(loaderConfiguration);
            final ElfFile executable = ElfLoader.load(loader, exeFile);
            
            if (executable == null)
                throw new IOException("Cannot load ELF file");

            // Only ELF class 2 is handled; any other class ends the run through
            // unsupportedElfClass before any section is changed.
            if (executable.elfClass != 2)
                throw new ElfException().unsupportedElfClass(exeFile.getAbsolutePath());
            
            // 1) keep only the SOAR debug section and the section names table
            final List<Section> sectionHeaders = new ArrayList<Section>();
            for (final Section section : executable.sections)
            {
                // Matching is on the exact section name; kept sections stay in their original
                // order, ahead of the two tables added in step 2.
                final boolean keep = false
                        || String.valueOf(section.getName()).equals(".debug.soar")
                        || String.valueOf(section.getName()).equals(".shstrtab")
                        ;
                if (keep)
                {
                    sectionHeaders.add(section);
                }
            }
            
            // 2) add an empty string table and a symbol table holding the Java symbols
            final StringTableSection emptyStrtabSection = new StringTableSection(
                    ".strtab".toCharArray(), 
                    3,          // SHT_STRTAB 
                    0, 
                    new AbsoluteAddress(0), 
                    0, 1, new byte[0]);
            sectionHeaders.add(emptyStrtabSection);
            
            final SymbolTableSection javaSymbolTable = buildSymbolTable(executable);
            // Links the new symbol table to the empty string table created above; .strtab is
            // appended first, so it precedes .symtab in the section list.
            javaSymbolTable.stringTable = emptyStrtabSection;
            sectionHeaders.add(javaSymbolTable);
            
            // 3) create new executable image
            replaceSections(executable, sectionHeaders);
            
            // 4) save executable
            writeOutput(executable, options);
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
            this.errorHandler.report(null, null, new UnexpectedError(t));
        }
    }

    private SymbolTableSection buildSymbolTable(final ElfFile executable)
    {
        final List<Symbol> javaSymbols = new ArrayList<Symbol>();
        
        // Every symbol table in the file is scanned and matching symbols go into one list with no
        // deduplication, so a symbol present in two tables appears twice.
        for (final SymbolTable section : (SymbolTable[])ElfLoader.findSections(executable, SymbolTable.class))
        {
            for (final Symbol symbol : section.getSymbols())
            {
                final boolean isJavaSymbol = false
                    || ProductOptions.contains(symbol.getName(), javaMarker)
                    || ProductOptions.contains(symbol.getName(), onMarker)
                    ;
                
                if (isJavaSymbol)
                {
                    // detach the symbol from its section: absolute section index
                    final SymbolEntry entry = (SymbolEntry)symbol;
                    // Step 1 discards the sections these symbols belonged to, so the section
                    // reference is cleared instead of left pointing at a section no longer
                    // written; the SymbolEntry objects are changed in place.
                    entry.section = null;
                    entry.sectionIndex = 0xfff1;
                    javaSymbols.add(symbol);
                }
            }
        }
        
        final SymbolTableSection javaSymbolTable = new SymbolTableSection(
                ".symtab".toCharArray(), 
                2, // SHT_SYMTAB 
                0, 
                new AbsoluteAddress(0), 
                0, 1);
        
        javaSymbolTable.symbols = javaSymbols.toArray(new SymbolEntry[javaSymbols.size()]);
        
        return javaSymbolTable;
    }

    private static void replaceSections(
            final ElfFile executable, 
            final List<Section> sectionHeaders)
    {
        // With no segments the output has no program headers; sections are stored in list order:
        // kept sections, then .strtab, then .symtab.
        executable.segments = new Segment[0];
        
        executable.sections = new Section[sectionHeaders.size()];
        int i =0;
        for (Section section : sectionHeaders)
        {
            executable.sections[i++] = section;
        }
    }

    private void writeOutput(
            final ElfFile executable, 
            final FirmwareStripperOptions options)
    {
        try
        {
            // The image is serialized into an in-memory buffer in the loaded file's byte order, so
            // a failure inside ElfWriter.write happens before any output file is created.
            final ElfWriter elfWriter = new ElfWriter(getContext());
            elfWriter.setStrict(true);
            elfWriter.setVersion(1);
            
            final OutputBuffer buffer = new OutputBuffer(executable.getByteOrder(), 1048576);
            elfWriter.write(executable, buffer);
            
            final String outputFileName = options.getOutputName()
                    + options.getOutputFileExtension();
            
            try (final FileOutputStream fos = new FileOutputStream(new File(options.getOutputDir(), outputFileName)))
            {
                fos.write(buffer.toByteArray());
            }
        }
        catch (final Throwable t)
        {
            // Checked exceptions such as IOException pass on unwrapped, so the catch in execute
            // reports the original cause.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    protected final ProductOptions createOptions()
    {
        return new FirmwareStripperOptions();
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T
    {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed; the
        // cast is erased, so t itself is thrown unchanged, and the return type only lets callers
        // write throw.
        throw (T)t;
    }
}
