/*
 * Holds the settings of FirmwareStripper: the ELF file to read and where to write the result, by
 * default executable.out in the JVM's working directory.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.ProductOptions;

import java.io.File;

public final class FirmwareStripperOptions extends ProductOptions
{
    /**
     * Has no default; execute stops with a reported error unless this names an existing regular
     * file.
     */
    private File executableFile;
    private File outputDir = new File(System.getProperty("user.dir"));
    private String outputName = "executable";
    private String outputFileExtension = ".out";
    
    public final File getExecutableFile()
    {
        return this.executableFile;
    }
    
    public final File getOutputDir()
    {
        return this.outputDir;
    }
    
    public final String getOutputName()
    {
        return this.outputName;
    }
    
    public final String getOutputFileExtension()
    {
        return this.outputFileExtension;
    }
    
    public final void setExecutableFile(File executableFile)
    {
        this.executableFile = executableFile;
    }
    
    public final void setOutputDir(File outputDir)
    {
        this.outputDir = outputDir;
    }
    
    public final void setOutputName(String outputName)
    {
        this.outputName = outputName;
    }
    
    public final void setOutputFileExtension(String fileExtension)
    {
        // Adds a leading dot only when missing: "bin" and ".bin" both become ".bin", and ""
        // becomes ".".
        this.outputFileExtension = fileExtension.startsWith(".") ? 
                fileExtension : "."+fileExtension;
    }
}
