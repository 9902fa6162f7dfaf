/*
 * Tests the objcopy task, which writes load segments of a test ELF as image files in a temporary
 * folder, named by start address. Runs of segments with small gaps share one file, and the gaps
 * are filled with zeros; a gap equal to the merge threshold starts a new file. Failure cases
 * capture standard error and check the printed message, the BuildException, and that no image was
 * written.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ObjcopyTaskTest
{
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ObjcopyTask newTask(final String executableFile)
    {
        final ObjcopyTask task = new ObjcopyTask();
        task.setProject(new Project());
        task.setTaskName("objcopy");
        // Passing null leaves executableFile unset, which triggers the missing-option message.
        if (executableFile != null)
        {
            task.setExecutableFile(executableFile);
        }
        task.setOutputDir(this.folder.getRoot().getPath());
        return task;
    }

    private String [] outputNames()
    {
        // File.list has no guaranteed order, so the names are sorted before any comparison.
        final String [] names = this.folder.getRoot().list();
        Arrays.sort(names);
        return names;
    }

    private byte [] output(final String name) throws IOException
    {
        return Files.readAllBytes(new File(this.folder.getRoot(), name).toPath());
    }

    @Test
    public void writesEachRunOfNearbyLoadSegmentsWithZeroFilledGaps() throws IOException
    {
        final ObjcopyTask task = newTask("src/test/resources/firmware.elf");
        task.setOutputName("fw");
        task.setSuffix(".img");
        task.perform();

        assertArrayEquals(new String[]{"fw_0x10000.img", "fw_0x20000.img"}, outputNames());
        // Text covers 12 bytes and the next segment starts at 0x1001c, offset 28, so bytes 12 to
        // 27 are zeros and DATA fills 28 to 31, 32 bytes in all.
        final byte [] merged = Arrays.copyOf("TEXT0123text".getBytes(StandardCharsets.US_ASCII), 32);
        System.arraycopy("DATA".getBytes(StandardCharsets.US_ASCII), 0, merged, 28, 4);
        assertArrayEquals(merged, output("fw_0x10000.img"));
        // The segment at 0x20000 is too far away to merge and gets its own file.
        assertArrayEquals("FAR!".getBytes(StandardCharsets.US_ASCII), output("fw_0x20000.img"));
    }

    @Test
    public void aGapOfExactlyTheThresholdStartsANewFile() throws IOException
    {
        final ObjcopyTask task = newTask("src/test/resources/firmware.elf");
        // The gap from 0x1000c to 0x1001c is exactly 16 bytes, so at this threshold it splits into
        // three files with the default name and .bin suffix.
        task.setMaxPaddingMergeSegments(16);
        task.perform();

        assertArrayEquals(new String[]{"executable_0x10000.bin", "executable_0x1001c.bin", "executable_0x20000.bin"},
                outputNames());
        // The first file holds only its 12 bytes, with no trailing padding.
        assertEquals("TEXT0123text", new String(output("executable_0x10000.bin"), StandardCharsets.US_ASCII));
    }

    private String failure(final ObjcopyTask task)
    {
        final PrintStream standardError = System.err;
        final ByteArrayOutputStream error = new ByteArrayOutputStream();
        // Autoflush makes every printed line reach the buffer before it is read.
        System.setErr(new PrintStream(error, true));
        try
        {
            task.perform();
            fail("the build did not fail");
        }
        catch (final BuildException expected)
        {
            // the message was printed on standard error
            assertEquals("objcopy failed", expected.getMessage());
        }
        finally
        {
            // Restores the real stream even when an assertion fails.
            System.setErr(standardError);
        }
        return error.toString();
    }

    @Test
    public void failsTheBuildWithAMessageAndWritesNothing() throws IOException
    {
        final File text = this.folder.newFile("text.elf");
        // Fails the magic check, giving the "is not an ELF file" message.
        Files.write(text.toPath(), "not an ELF file".getBytes(StandardCharsets.US_ASCII));
        final File elf32 = this.folder.newFile("elf32.elf");
        // Valid magic with class byte 1: the loader returns early, and the unsupported-class
        // message is expected.
        Files.write(elf32.toPath(), new byte[]{0x7f, 'E', 'L', 'F', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});

        assertThat(failure(newTask(null)), containsString("ERROR: missing option executableFile"));
        assertThat(failure(newTask(text.getPath())), containsString("ERROR: " + text.getPath() + " is not an ELF file"));
        assertThat(failure(newTask(elf32.getPath())), containsString("ERROR: unsupported ELF class in " + elf32.getPath()));
        // Code 7, with .init_array as the section, 1 as the expected type and 14 as the type
        // found.
        assertThat(failure(newTask("src/test/resources/init-array.elf")),
                containsString("ERROR: section .init_array has type 14 where type 1 is expected"));
        // Only the two input files exist, so no failing run wrote an image.
        assertArrayEquals(new String[]{"elf32.elf", "text.elf"}, outputNames());
    }
}
