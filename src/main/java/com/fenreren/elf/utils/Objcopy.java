/*
 * Splits the loadable contents of an ELF file into raw binary files. Each PT_LOAD segment is
 * rebuilt from its progbits sections, and consecutive segments whose gaps are below
 * maxPaddingMergeSegments are packed into one zero-padded buffer. writeOutputFile then writes each
 * buffer to a file named after its start address. Errors go through errorHandler rather than
 * exceptions, and execute checks hasErrors after each stage, so a reported problem stops further
 * work while files already written stay on disk.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductOptions;

import elfutils.Address;
import elfutils.ElfException;
import elfutils.ElfFile;
import elfutils.ElfLoader;
import elfutils.ElfSection;
import elfutils.ElfSegment;
import elfutils.LoaderConfiguration;
import elfutils.ProgbitsSection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public final class Objcopy extends Product
{
	@Override
	protected final ProductOptions createOptions()
	{
		return new ObjcopyOptions();
	}
	
	@Override
	public final void execute()
	{
        final ObjcopyOptions options = (ObjcopyOptions)this.options;
        
        final LoaderConfiguration loaderConfiguration = new LoaderConfiguration();
        final ElfLoader loader = new ElfLoader(loaderConfiguration);
        
        // 0) validate options
        String exeFilename = options.executableFile;
        if (exeFilename == null) 
        {
            final ElfException missingOption = new ElfException();
            missingOption.code = 5;
            missingOption.arguments = new String[]{"executableFile"};
            this.errorHandler.report(null, null, missingOption);
        }
        
        // A missing executableFile is only reported, so this check is what stops the run before
        // new File(null) is reached.
        if (this.errorHandler.hasErrors()) return;
        
        // 1) load the ELF file
        final File exeFile = new File(exeFilename);
        final ElfFile executable = ElfLoader.load(loader, exeFile);
        
        if (this.errorHandler.hasErrors()) return;

        if (executable.elfClass != 2)
        {
            this.errorHandler.report(null, null, new ElfException().unsupportedElfClass(exeFilename));
            return;
        }
        
        if (this.errorHandler.hasErrors()) return;
        
        // 2) collect segments
        ElfSegment segmentToPack = null;
        ElfSegment lastPackedSegment = null;
        byte [] accumulator = null;
        
        for (int segIndex = 0; segIndex < executable.segments.length; segIndex++)
        {
            final ElfSegment segment = executable.segments[segIndex];
            if (segment.getType() == 1) // PT_LOAD
            {
                final byte[] segmentBytes = getSegmentBytes(segment);
                // A non-progbits section reported by getSegmentBytes ends the whole run here,
                // before this segment's bytes are packed or written.
                if (this.errorHandler.hasErrors()) return;
                
                // assertion !!
                ElfLoader.check(segment.getSize() == segmentBytes.length);
                
                // segmentToPack is the first segment of the current run and gives the output file
                // its address; lastPackedSegment is the most recent one, from whose end the next
                // gap is measured.
                if (segmentToPack == null)
                {
                    // first segment of a suite
                    segmentToPack = segment;
                    lastPackedSegment = segment;
                    accumulator = segmentBytes;
                }
                else
                {
                    // invariant: the next segment must not start before the end
                    // of the previously packed one
                    final long gapSpace = segment.getAddress().subtract(
                            lastPackedSegment.getAddress().add(lastPackedSegment.getSize())).longValue();
                    
                    // assertion !!
                    ElfLoader.check(gapSpace >= 0L);
                    
                    // Example with the default limit of 256: a segment at 0x1000 of size 0x100
                    // ends at 0x1100, so a next one at 0x1180 leaves 128 bytes and is merged,
                    // while one at 0x1200 leaves exactly 256 and starts a new file.
                    final boolean mustMergeSegments = 
                            gapSpace < options.maxPaddingMergeSegments;
                    if (mustMergeSegments)
                    {
                        // append padding + segment contents
                        final int padding = (int)gapSpace;
                        // The padding between old contents and the new segment stays as the zeros
                        // a new Java array holds; the int cast is safe because the gap is below an
                        // int limit.
                        final byte [] merged = new byte[accumulator.length + padding + segmentBytes.length]; 
                        System.arraycopy(accumulator, 0, merged, 0, accumulator.length);
                        System.arraycopy(segmentBytes, 0, merged, accumulator.length + padding, segmentBytes.length);
                        
                        accumulator = merged;
                        lastPackedSegment = segment;
                    }
                    else
                    {
                        // segments are too far from each other
                        // save current contents and start a new one
                        writeOutputFile(segmentToPack.getAddress(), accumulator);
                        
                        segmentToPack = segment;
                        lastPackedSegment = segment;
                        accumulator = segmentBytes;
                    }
                }
            }
        }
        
        // Writes the last run, which the loop never flushes; with no PT_LOAD segment no file is
        // written.
        if (segmentToPack != null)
        {
            writeOutputFile(segmentToPack.getAddress(), accumulator);
        }
	}

    private byte[] getSegmentBytes(final ElfSegment segment)
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (final ElfSection elfSec : segment.getSections())
        {
            // Only progbits sections carry bytes to copy; anything else is reported with code 7
            // and skipped, and the copy stops after the segment.
            if (!(elfSec instanceof ProgbitsSection))
            {
                final ElfException unsupportedSection = new ElfException();
                unsupportedSection.code = 7;
                unsupportedSection.arguments = new String[]{
                        new String(elfSec.getName()), 
                        "1", 
                        String.valueOf(elfSec.getType())};
                this.errorHandler.report(null, null, unsupportedSection);
                continue;
            }
            
            final ProgbitsSection progbitsSec = (ProgbitsSection)elfSec;
            // Section offsets must not decrease: the gap up to each offset is zero-filled, so each
            // section's data starts at buffer index getOffset(); offsets 0 and 0x40 with a
            // 0x30-byte first section give 0x10 zero bytes between them.
            final int padding = (int)(elfSec.getOffset() - bos.size());
            
            // assertion..
            ElfLoader.check(padding >= 0);
            
            try
            {
                bos.write(new byte[padding]);
                bos.write(progbitsSec.getData());
            }
            catch (IOException e)
            {
                // this exception cannot occur -- see ByteArrayOutputStream
            }
            
        }
        return bos.toByteArray();
    }

    /**
     * Writes the packed segment contents to a file named after their start address.
     */
    private void writeOutputFile(final Address startAddress, final byte [] bytes)
    {
        final ObjcopyOptions options = (ObjcopyOptions)this.options;
        
        final File outputDirectory = new File(options.outputDir);
        // mkdirs runs before every write and its result is not checked; a directory that cannot be
        // created shows up as a failed write below.
        outputDirectory.mkdirs();
        
        // The name joins outputName, an underscore, the address as Address.toString prints it and
        // the suffix, so runs with different start addresses get different files.
        final File output = new File(outputDirectory, 
                options.outputName + '_' + startAddress.toString() + options.suffix);
        
        final String filePath = output.getAbsolutePath();
        final boolean ok = ElfLoader.writeFile(bytes, 0, bytes.length, filePath);            
        
        if (ok)
        {
            final String message = "Successfully generated " + output;
            if (this.isLogEnabled(1, false))
            {
                System.out.println("INFO: " + message);
            }
        }
        else
        {
            // A failed write is reported with code 2 but does not stop execute, which goes on
            // packing and writing the later runs.
            final ElfException writeError = new ElfException();
            writeError.code = 2;
            writeError.arguments = new String[]{output.getAbsolutePath()};
            this.errorHandler.report(null, null, writeError);
        }
    }
}
