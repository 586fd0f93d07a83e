package com.ibm.CORBA.iiop;

/**
 * The type of the ORB's CDR input streams: alignment counts from the stream's start,
 * consumeEndian reads a byte-order octet and switches to that order.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
{
    public abstract void consumeEndian();
    public abstract void align(int n);
    public abstract int getPosition();
    public abstract int remaining();
    public abstract void setCodeSets(int charSet, int wcharSet);
}
