package com.ibm.CORBA.iiop;

/** The code sets an ORB speaks (the TAG_CODE_SETS component of its IOR profiles). */
public interface CodeSetComponentInfo
{
    /** Writes the struct (the component body after its endian octet). */
    void write(org.omg.CORBA.portable.OutputStream out);
}
