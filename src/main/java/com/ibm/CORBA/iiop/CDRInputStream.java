/*
 * Declares the abstract CDR reader the ORB parses messages and encapsulations with, adding
 * alignment, a remaining-byte count and code-set selection.
 */
package com.ibm.CORBA.iiop;

/** The ORB's CDR input stream type; alignment counts from the stream's start. */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
{
    /** Reads the byte-order octet of an encapsulation and switches to that order. */
    public abstract void consumeEndian();
    public abstract void align(int n);
    public abstract int remaining();
    public abstract void setCodeSets(int charSet, int wcharSet);
}
