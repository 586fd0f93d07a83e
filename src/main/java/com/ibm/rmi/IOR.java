/*
 * Holds an object reference as a type id and at most one IIOP profile, and moves it between CDR
 * streams, encapsulated bytes and the "IOR:" hex string. The stream constructor keeps only the
 * first TAG_INTERNET_IOP profile, and write() emits that profile or none. toBytes and stringify
 * encapsulate with an endian flag, which the string constructor consumes before reading.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.*;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.TAG_INTERNET_IOP;

/** An IOR of a type id and one IIOP profile (other profiles are dropped when read). */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    /**
     * When written, NULL gives an empty type id and a profile count of zero.
     */
    public static final IOR NULL = new IOR(null, "", null);

    private final com.ibm.rmi.iiop.ORB orb;
    private final String typeId;
    private final Profile profile;

    public IOR(com.ibm.rmi.iiop.ORB orb, String typeId, Profile profile)
    {
        this.orb = orb;
        this.typeId = typeId == null ? "" : typeId;
        this.profile = profile;
    }

    /** Reads an IOR; a port 0 profile keeps the connection it came over. */
    public IOR(com.ibm.rmi.iiop.ORB orb, InputStream in)
    {
        this.orb = orb;
        typeId = in.read_string();
        Profile p = null;
        // Every profile's bytes are read so the stream stays in step; other tags and any later
        // IIOP profiles are dropped.
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] d = OctetSeqHelper.read(in);
            if (tag == TAG_INTERNET_IOP.value && p == null)
                p = Profile.read(orb, d);
        }
        // The connection comes from the stream, because a port 0 profile is reachable only over
        // the connection it arrived on.
        if (p != null && p.getPort() == 0)
            p.connection = com.ibm.rmi.iiop.Connection.of(in);
        profile = p;
    }

    /** Parses the "IOR:hex" form; BAD_PARAM when malformed. */
    public IOR(com.ibm.rmi.iiop.ORB orb, String iorString)
    {
        this(orb, decode(orb, iorString));
    }

    private static InputStream decode(com.ibm.rmi.iiop.ORB orb, String s)
    {
        byte[] b;
        try {
            // Drops the first four characters, where "IOR:" stands. A short string or bad hex
            // becomes BAD_PARAM.
            b = java.util.HexFormat.of().parseHex(s.substring(4));
        } catch (RuntimeException e) {
            throw new BAD_PARAM("Bad IOR string", 1330446345, CompletionStatus.COMPLETED_NO);
        }
        CDRInputStream in = orb.newInputStream(b, b.length);
        // Consumes the endian flag that toBytes writes with putEndian.
        in.consumeEndian();
        return in;
    }

    public void write(OutputStream out)
    {
        out.write_string(typeId);
        // The profile count is always 0 or 1.
        out.write_ulong(profile == null ? 0 : 1);
        if (profile != null) {
            out.write_ulong(TAG_INTERNET_IOP.value);
            OctetSeqHelper.write(out, profile.toBytes(orb));
        }
    }

    public String stringify() { return stringify(orb); }

    /** Stringifies, or encapsulates, with the ORB's streams (NULL has no ORB of its own). */
    public String stringify(org.omg.CORBA.ORB o) { return "IOR:" + java.util.HexFormat.of().formatHex(toBytes(o)); }

    public byte[] toBytes(org.omg.CORBA.ORB o)
    {
        CDROutputStream out = ((com.ibm.rmi.iiop.ORB) o).newOutputStream();
        out.putEndian();
        write(out);
        return out.toByteArray();
    }

    public Profile getProfile() { return profile; }
    public String getTypeId() { return typeId; }
}
