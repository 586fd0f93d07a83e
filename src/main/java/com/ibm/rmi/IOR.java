package com.ibm.rmi;

import java.util.ArrayList;
import java.util.List;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.Profile;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

/**
 * An IOR: type id, the IIOP profile and any other tagged profiles (kept as read).
 * Its string form is "IOR:" and the hex digits of its CDR encapsulation.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    /** The null reference: empty type id, no profiles. */
    public static final IOR NULL = new IOR(null, "", (Profile) null);

    private final com.ibm.rmi.iiop.ORB orb;
    private final String typeId;
    private final Profile profile;
    private final List others = new ArrayList();

    /** A reference of the type id with one IIOP profile (none when profile is null). */
    public IOR(com.ibm.rmi.iiop.ORB orb, String typeId, Profile profile)
    {
        this.orb = orb;
        this.typeId = typeId == null ? "" : typeId;
        this.profile = profile;
    }

    /** Reads a CDR marshalled IOR. A port 0 profile remembers the connection it came over. */
    public IOR(com.ibm.rmi.iiop.ORB orb, InputStream in)
    {
        this.orb = orb;
        typeId = in.read_string();
        Profile p = null;
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] d = new byte[in.read_ulong()];
            in.read_octet_array(d, 0, d.length);
            if (tag == TAG_INTERNET_IOP.value && p == null)
                p = Profile.read(orb, d);
            else
                others.add(new TaggedProfile(tag, d));
        }
        if (p != null && p.getPort() == 0)
            p.setConnection(com.ibm.rmi.iiop.Connection.of(in));
        profile = p;
    }

    /** Parses the "IOR:hex" form; BAD_PARAM when malformed. */
    public IOR(com.ibm.rmi.iiop.ORB orb, String iorString)
    {
        this(orb, decode(orb, iorString));
    }

    private static InputStream decode(com.ibm.rmi.iiop.ORB orb, String s)
    {
        if (s == null || !s.startsWith("IOR:") || (s.length() & 1) != 0)
            throw new BAD_PARAM("Bad IOR string", 1330446345, CompletionStatus.COMPLETED_NO);
        byte[] b = new byte[(s.length() - 4) / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(4 + 2 * i), 16), lo = Character.digit(s.charAt(5 + 2 * i), 16);
            if (hi < 0 || lo < 0)
                throw new BAD_PARAM("Bad IOR string", 1330446345, CompletionStatus.COMPLETED_NO);
            b[i] = (byte) (hi << 4 | lo);
        }
        CDRInputStream in = orb.newInputStream(b, b.length);
        in.consumeEndian();
        return in;
    }

    /** Writes the IOR in CDR. */
    public void write(OutputStream out)
    {
        out.write_string(typeId);
        out.write_ulong(others.size() + (profile == null ? 0 : 1));
        if (profile != null) {
            byte[] b = profile.toBytes(orb);
            out.write_ulong(TAG_INTERNET_IOP.value);
            out.write_ulong(b.length);
            out.write_octet_array(b, 0, b.length);
        }
        for (int i = 0; i < others.size(); i++) {
            TaggedProfile t = (TaggedProfile) others.get(i);
            out.write_ulong(t.tag);
            out.write_ulong(t.profile_data.length);
            out.write_octet_array(t.profile_data, 0, t.profile_data.length);
        }
    }

    public String stringify()
    {
        return stringify(orb);
    }

    /** Stringifies with the given ORB's streams (the NULL reference has no ORB of its own). */
    public String stringify(org.omg.CORBA.ORB o)
    {
        CDROutputStream out = ((com.ibm.rmi.iiop.ORB) o).newOutputStream();
        out.putEndian();
        write(out);
        byte[] b = out.toByteArray();
        out.releaseBuffer();
        StringBuilder sb = new StringBuilder("IOR:");
        for (int i = 0; i < b.length; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        return sb.toString();
    }

    /** True for the null reference. */
    public boolean isNull()
    {
        return profile == null && others.isEmpty();
    }

    public Profile getProfile()
    {
        return profile;
    }

    public String getTypeId()
    {
        return typeId;
    }

    /** Returns the ORB the reference belongs to. */
    public com.ibm.rmi.iiop.ORB getORB()
    {
        return orb;
    }

    public String toString()
    {
        return "IOR[" + typeId + "," + profile + "]";
    }
}
