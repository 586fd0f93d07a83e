package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/**
 * The code sets an ORB speaks (the TAG_CODE_SETS component of its IOR profiles).
 */
public abstract class CodeSetComponentInfo
{
    /** Returns the native char code set. */
    public abstract int getNativeCharSet();

    /** Returns the native wchar code set. */
    public abstract int getNativeWCharSet();

    /** Writes the CodeSetComponentInfo struct (the component body after its endian octet). */
    public abstract void write(OutputStream out);
}
