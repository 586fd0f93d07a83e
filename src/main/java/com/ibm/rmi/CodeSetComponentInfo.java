package com.ibm.rmi;

/**
 * CodeSetComponentInfo of the CORBA spec: native and conversion code sets for char and wchar.
 */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo
{
    private int[] sets;

    /** This ORB's code sets; conversions to UTF-8, ISO 8859-1, UTF-16 and UCS-2. */
    public CodeSetComponentInfo(int nativeChar, int nativeWchar)
    {
        sets = new int[] {nativeChar, 2, 0x05010001, 0x00010001, nativeWchar, 2, 0x00010109, 0x00010100};
    }

    public void write(org.omg.CORBA.portable.OutputStream out)
    {
        out.write_ulong_array(sets, 0, sets.length);
    }
}
