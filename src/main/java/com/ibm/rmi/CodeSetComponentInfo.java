/*
 * Holds this ORB's native char and wchar code sets and writes them as a code set component.
 */
package com.ibm.rmi;

/** This ORB's native code sets, with conversions to UTF-8, ISO 8859-1, UTF-16 and UCS-2. */
public record CodeSetComponentInfo(int nativeChar, int nativeWchar)
    implements com.ibm.CORBA.iiop.CodeSetComponentInfo
{
    public void write(org.omg.CORBA.portable.OutputStream out)
    {
        // Two groups of four ulongs, for char and then wchar: the native set, a count of 2, then
        // the two conversion sets.
        out.write_ulong_array(new int[] {nativeChar, 2, 0x05010001, 0x00010001,
                                         nativeWchar, 2, 0x00010109, 0x00010100}, 0, 8);
    }
}
