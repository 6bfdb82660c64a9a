/*
 * Plain holder for strings read from a card; fields never set stay null.
 */
package com.garvavia.bcardreader;

public class UtilityData {
    public String KeyboardAddress;
    public String PrinterAddress;
    public String Door;
}
