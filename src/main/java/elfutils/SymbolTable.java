/*
 * Symbol table view; SymbolTableSection returns its entries without the null symbol.
 */
package elfutils;

public interface SymbolTable
{
    Symbol [] getSymbols();
}
