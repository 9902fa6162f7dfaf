/*
 * Ant task that creates its product lazily on first use and writes log-level settings into that
 * product's options. It then runs the product and fails the build when the product's error handler
 * has counted any error.
 */
package com.fenreren.product;

import elfutils.ElfException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class ProductTask extends Task
{
    private Product product;

    protected abstract Product newProduct();

    public Product getProduct()
    {
        if (this.product == null)
        {
            // Ant attribute setters such as setLogLevel go through here too, so the product can
            // exist before execute.
            this.product = newProduct();
        }
        return this.product;
    }

    public ProductOptions getOptions()
    {
        return getProduct().getOptions();
    }

    public void setLogLevel(final int logLevel)
    {
        getOptions().logLevel = logLevel;
    }

    @Override
    public void execute()
    {
        final Product product = getProduct();
        try
        {
            product.execute();
        }
        catch (final ElfException e)
        {
            // An ElfException is reported rather than rethrown, so the error count below decides
            // the failure; other exceptions pass through unchanged.
            product.getContext().report(null, null, e);
        }
        if (product.getContext().hasErrors())
        {
            throw new BuildException(getTaskName() + " failed", getLocation());
        }
    }
}
