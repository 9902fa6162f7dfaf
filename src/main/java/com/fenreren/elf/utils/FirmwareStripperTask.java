package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductTask;

import java.io.File;

/**
 * This Ant task strips an ELF executable file down to its SOAR debug section,
 * its section names and a symbol table holding only the Java symbols.
 */
public class FirmwareStripperTask extends ProductTask
{
    @Override
    protected Product newProduct()
    {
        // Each task instance builds its own FirmwareStripper, so its options cast below always
        // yields FirmwareStripperOptions.
        return new FirmwareStripper();
    }

    @Override
    public FirmwareStripperOptions getOptions()
    {
        return (FirmwareStripperOptions)getProduct().getOptions();
    }

    public void setExecutableFile(File executableFile)
    {
        // Setters only store values; the file's existence is checked when the stripper executes,
        // not here.
        getOptions().setExecutableFile(executableFile);
    }

    public void setOutputDir(File outputDir)
    {
        getOptions().setOutputDir(outputDir);
    }

    public void setOutputName(String outputName)
    {
        getOptions().setOutputName(outputName);
    }

    /**
     * The options setter prepends a dot when missing, so "elf" and ".elf" give the same name.
     */
    public void setOutputFileExtension(String fileExtension)
    {
        getOptions().setOutputFileExtension(fileExtension);
    }
}
