/*
 * Public fields read directly by Objcopy; outputDir and outputName get their defaults, the JVM
 * working directory and "executable", in the instance initializer.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.ProductOptions;

public final class ObjcopyOptions extends ProductOptions
{
    public String executableFile;
    public String outputDir;
    public String outputName;
    public String suffix = ".bin";
    public int maxPaddingMergeSegments = 256;

    {
        // default output directory and name
        outputDir = System.getProperty("user.dir");
        outputName = "executable";
    }
}
