/*
 * Holds an IIOP profile's address, object key, tagged components and, for callback references, the
 * connection it came on, and converts it to and from a CDR encapsulation. toBytes always writes
 * version 1.2 with components. read accepts any minor version and reads components only from 1.1
 * up. copy keeps the components and connection but takes a new key.
 */
package com.ibm.CORBA.iiop;

import java.util.*;

import org.omg.CORBA.OctetSeqHelper;
import org.omg.IOP.*;

/** An IIOP 1.2 profile; port 0 marks a callback reference, reached over the connection it came on. */
public class Profile
{
    private final String host;
    private final int port;
    private final ObjectKey key;
    private final List<TaggedComponent> components = new ArrayList<>();
    /** The connection a callback reference came on. */
    public com.ibm.rmi.iiop.Connection connection;

    /** A profile of host, port and object key (none: the listener's address). */
    public Profile(String host, int port) { this(host, port, null); }

    public Profile(String host, int port, ObjectKey key)
    {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public ObjectKey getObjectKeyObject() { return key; }
    public List<TaggedComponent> getComponents() { return components; }
    public void addComponent(TaggedComponent c) { components.add(c); }

    public Profile copy(ObjectKey newKey)
    {
        Profile p = new Profile(host, port, newKey);
        // The new list holds the same component objects.
        p.components.addAll(components);
        p.connection = connection;
        return p;
    }

    /** The profile body as a CDR encapsulation, and back (IIOP 1.0 to 1.2). */
    public byte[] toBytes(com.ibm.rmi.iiop.ORB orb)
    {
        CDROutputStream out = orb.newOutputStream();
        out.putEndian();
        out.write_octet((byte) 1);
        out.write_octet((byte) 2);
        out.write_string(host);
        // The port goes as an unsigned short; read masks it with 0xffff, so 40000 comes back as
        // 40000, not -25536.
        out.write_ushort((short) port);
        // A keyless profile writes an empty key, which reads back as a zero-length ObjectKey, not
        // null.
        OctetSeqHelper.write(out, key == null ? new byte[0] : key.getBytes());
        TaggedComponentSeqHelper.write(out, components.toArray(new TaggedComponent[0]));
        return out.toByteArray();
    }

    public static Profile read(com.ibm.rmi.iiop.ORB orb, byte[] body)
    {
        CDRInputStream in = orb.newInputStream(body, body.length);
        in.consumeEndian();
        in.read_octet();
        int minor = in.read_octet();
        Profile p = new Profile(in.read_string(), in.read_ushort() & 0xffff,
                                new ObjectKey(OctetSeqHelper.read(in)));
        // IIOP 1.0 profile bodies end after the object key.
        if (minor >= 1)
            p.components.addAll(Arrays.asList(TaggedComponentSeqHelper.read(in)));
        return p;
    }
}
