package com.ibm.rmi;

import org.omg.CORBA.portable.OutputStream;

/**
 * CodeSetComponentInfo of the CORBA spec: native and conversion code sets for char and wchar.
 */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo
{
    private int[] natives = new int[2];
    private int[][] conv = {{0x05010001, 0x00010001}, {0x00010109, 0x00010100}};

    /** This ORB's code sets; conversions to UTF-8, ISO 8859-1, UTF-16 and UCS-2. */
    public CodeSetComponentInfo(int nativeChar, int nativeWchar)
    {
        natives[0] = nativeChar;
        natives[1] = nativeWchar;
    }

    public int getNativeCharSet() { return natives[0]; }

    public int getNativeWCharSet() { return natives[1]; }

    public void write(OutputStream out)
    {
        for (int i = 0; i < 2; i++) {
            out.write_ulong(natives[i]);
            out.write_ulong(conv[i].length);
            out.write_ulong_array(conv[i], 0, conv[i].length);
        }
    }
}
