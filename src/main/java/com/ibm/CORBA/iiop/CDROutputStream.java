package com.ibm.CORBA.iiop;

/**
 * A CDR output stream: the type the ORB's newOutputStream returns.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    /** Writes the encapsulation's byte-order octet. */
    public abstract void putEndian();

    /** Returns a copy of the bytes written. */
    public abstract byte[] toByteArray();

    /** Gives a pooled buffer back to the ORB's buffer pool. */
    public abstract void releaseBuffer();

    /** Returns the number of bytes written. */
    public abstract int getSize();

    /** Pads with zero octets to a multiple of n from the start of the stream. */
    public abstract void align(int n);

    /** Sets the negotiated char and wchar code sets. */
    public abstract void setCodeSets(int charSet, int wcharSet);

    /** Sets the GIOP version, which decides how wchar and wstring are written. */
    public abstract void setGIOPVersion(int major, int minor);
}
