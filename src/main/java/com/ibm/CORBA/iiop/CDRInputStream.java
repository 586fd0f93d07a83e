package com.ibm.CORBA.iiop;

/**
 * A CDR input stream: the type the ORB's newInputStream returns.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
{
    /** Reads an encapsulation's byte-order octet and switches to that byte order. */
    public abstract void consumeEndian();

    /** Skips to a multiple of n from the start of the stream. */
    public abstract void align(int n);

    /** Sets the negotiated char and wchar code sets. */
    public abstract void setCodeSets(int charSet, int wcharSet);

    /** Returns the read position. */
    public abstract int getPosition();

    /** Returns the number of bytes not read yet. */
    public abstract int remaining();
}
