/*
 * Declares the abstract CDR writer for messages and encapsulations. Callers put the endian octet
 * first, write the body, then take the bytes with toByteArray, as Profile.toBytes does.
 */
package com.ibm.CORBA.iiop;

/** The ORB's CDR output stream type; alignment counts from the stream's start. */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    /** Writes an encapsulation's endian octet. */
    public abstract void putEndian();
    public abstract byte[] toByteArray();
    public abstract void releaseBuffer();
    public abstract int getSize();
    public abstract void align(int n);
    public abstract void setCodeSets(int charSet, int wcharSet);
    /** Sets the GIOP version, which decides how wchars are written. */
    public abstract void setGIOPVersion(int major, int minor);
}
