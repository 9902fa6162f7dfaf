/*
 * Task that supplies an Objcopy through newProduct; each setter writes one value straight into the
 * ObjcopyOptions returned by getOptions, where Objcopy.execute reads it.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductTask;

public class ObjcopyTask extends ProductTask
{
    @Override
    protected Product newProduct()
    {
        return new Objcopy();
    }
    
    @Override
    public ObjcopyOptions getOptions()
    {
        return (ObjcopyOptions)getProduct().getOptions();
    }
    
    public void setExecutableFile(String executableFile)
    {
        getOptions().executableFile = executableFile;
    }
    
    public void setOutputDir(String outputDir)
    {
        getOptions().outputDir = outputDir;
    }
    
    public void setOutputName(String outputName)
    {
        getOptions().outputName = outputName;
    }
    
    public void setSuffix(String suffix)
    {
        getOptions().suffix = suffix;
    }

    /**
     * Gaps of this many bytes or more between consecutive loadable segments start a new output
     * file instead of being zero-filled.
     */
    public void setMaxPaddingMergeSegments(int maxPaddingMergeSegments)
    {
        getOptions().maxPaddingMergeSegments = maxPaddingMergeSegments;
    }
}
