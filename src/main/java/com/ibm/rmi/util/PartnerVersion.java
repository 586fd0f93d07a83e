/*
 * Holds the two numbers read from a peer's service context, with major and minor packed into one
 * int.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.CDRInputStream;

/** A peer ORB's version, from its partner version service context. */
public class PartnerVersion
{
    private final short extended;
    private final int version;

    public PartnerVersion(short extended, int version)
    {
        this.extended = extended;
        this.version = version;
    }

    /** Reads the context data: endian octet, ushort extended version, ulong version. */
    public static PartnerVersion read(com.ibm.rmi.iiop.ORB orb, byte[] data)
    {
        // The data starts with its own byte-order octet, which consumeEndian reads before the
        // numbers are decoded.
        CDRInputStream in = orb.newInputStream(data, data.length);
        in.consumeEndian();
        return new PartnerVersion(in.read_ushort(), in.read_ulong());
    }

    public int getPartnerMajor()
    {
        // The high 16 bits are the major and the low 16 the minor, so 0x00050002 gives major 5 and
        // minor 2.
        return version >>> 16;
    }

    public int getPartnerMinor()
    {
        return version & 0xffff;
    }

    public short getPartnerExtended()
    {
        return extended;
    }
}
