package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.CDRInputStream;

/**
 * The version of a peer ORB, from its partner version service context: the extended version
 * and a version whose high 16 bits are the major and low 16 bits the minor.
 */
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
        CDRInputStream in = orb.newInputStream(data, data.length);
        in.consumeEndian();
        short ext = in.read_ushort();
        return new PartnerVersion(ext, in.read_ulong());
    }

    public int getPartnerMajor()
    {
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
