/*
 * Runs the strip task on a test firmware ELF into a temporary folder, then reloads the output with
 * ElfLoader to see what remains. It expects no program headers, four sections in a fixed order,
 * the debug section's exact bytes and three symbols with given values. A second case expects a
 * missing input file to fail the Ant build.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import elfutils.ElfFile;
import elfutils.ElfLoader;
import elfutils.LoaderConfiguration;
import elfutils.ProgbitsSection;
import elfutils.SymbolEntry;
import elfutils.SymbolTableSection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class FirmwareStripperTaskTest
{
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each task gets a fresh Project and writes into the per-test temporary folder, which the rule
     * deletes afterwards.
     */
    private FirmwareStripperTask newTask(final String executableFile)
    {
        final FirmwareStripperTask task = new FirmwareStripperTask();
        task.setProject(new Project());
        task.setTaskName("strip");
        task.setExecutableFile(new File(executableFile));
        task.setOutputDir(this.folder.getRoot());
        return task;
    }

    @Test
    public void keepsTheSoarSectionTheSectionNamesAndTheJavaSymbols()
    {
        final FirmwareStripperTask task = newTask("src/test/resources/firmware.elf");
        task.setOutputFileExtension("elf");
        task.perform();

        // The output is expected under the name executable.elf in the temporary folder.
        final ElfFile stripped = ElfLoader.load(new ElfLoader(new LoaderConfiguration()),
                new File(this.folder.getRoot(), "executable.elf"));
        assertEquals(0, stripped.segments.length);
        final String [] sectionNames = {".debug.soar", ".shstrtab", ".strtab", ".symtab"};
        // The loader leaves out the null header, so index 0 is .debug.soar and index 3 is .symtab.
        assertEquals(sectionNames.length, stripped.sections.length);
        for (int i = 0; i < sectionNames.length; i++)
        {
            assertEquals(sectionNames[i], new String(stripped.sections[i].getName()));
        }
        assertArrayEquals("SOAR debug data".getBytes(StandardCharsets.US_ASCII),
                ((ProgbitsSection)stripped.sections[0]).getData());

        // The loader leaves out the null symbol, so these are the three entries after it.
        final SymbolEntry [] symbols = ((SymbolTableSection)stripped.sections[3]).symbols;
        final String [] names = {"Bar_java_local", "ON_counter", "Foo_java_main"};
        final long [] values = {0x10008, 0x80000, 0x90000};
        assertEquals(names.length, symbols.length);
        for (int s = 0; s < symbols.length; s++)
        {
            assertEquals(names[s], new String(symbols[s].getName()));
            assertEquals(values[s], symbols[s].value);
            // 0xfff1 is at or above 0xff00, so the loader links no Section and keeps only this raw
            // index.
            assertEquals(0xfff1, symbols[s].sectionIndex);
        }
    }

    @Test(expected = BuildException.class)
    public void failsTheBuildOnAMissingExecutable()
    {
        // The test passes only if the missing input surfaces as a BuildException out of perform.
        newTask("src/test/resources/missing.elf").perform();
    }
}
