package com.fenreren.product;

public abstract class ProductOptions
{
    /**
     * Messages of this level or below are printed; 0 prints nothing extra.
     */
    public int logLevel;

    /**
     * Compares the chars as strings, so an empty part is always contained.
     */
    public static boolean contains(final char [] text, final char [] part)
    {
        return new String(text).contains(new String(part));
    }
}
