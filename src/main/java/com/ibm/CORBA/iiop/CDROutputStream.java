package com.ibm.CORBA.iiop;

/**
 * The type of the ORB's CDR output streams: alignment counts from the stream's start, putEndian
 * writes a byte-order octet, releaseBuffer gives a pooled buffer back.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    public abstract void putEndian();
    public abstract byte[] toByteArray();
    public abstract void releaseBuffer();
    public abstract int getSize();
    public abstract void align(int n);

    public abstract void setCodeSets(int charSet, int wcharSet);

    /** Sets the GIOP version, which decides how wchar and wstring are written. */
    public abstract void setGIOPVersion(int major, int minor);
}
