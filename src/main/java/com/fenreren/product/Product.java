/*
 * Base for a runnable product that owns an error counter and an options object, which the subclass
 * supplies once through createOptions during construction; log checks compare a level with those
 * options' logLevel.
 */
package com.fenreren.product;

import elfutils.ErrorHandler;

public abstract class Product
{
    protected final ErrorHandler errorHandler = new ErrorHandler();
    protected ProductOptions options;

    protected Product()
    {
        // createOptions runs inside this constructor, before a subclass's own field initializers,
        // so an implementation must not rely on them.
        this.options = createOptions();
    }

    protected abstract ProductOptions createOptions();

    public abstract void execute();

    public ProductOptions getOptions()
    {
        return this.options;
    }

    public ErrorHandler getContext()
    {
        return this.errorHandler;
    }

    /**
     * True when the options' log level reaches the given level, or always when forced.
     */
    protected boolean isLogEnabled(final int level, final boolean force)
    {
        return force || this.options.logLevel >= level;
    }
}
