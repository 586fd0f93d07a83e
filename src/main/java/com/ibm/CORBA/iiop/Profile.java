package com.ibm.CORBA.iiop;

import java.util.ArrayList;
import java.util.List;

import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;

/**
 * An IIOP 1.2 profile (TAG_INTERNET_IOP): host, port, object key and tagged components.
 * A port of 0 marks a callback reference, reached over the connection it was read from.
 */
public class Profile
{
    private final String host;
    private final int port;
    private final ObjectKey key;
    private final List components = new ArrayList();
    private com.ibm.rmi.iiop.Connection connection;

    /** A profile of host and port without a key (the listener's address). */
    public Profile(String host, int port)
    {
        this(host, port, null);
    }

    /** A profile of host, port and object key. */
    public Profile(String host, int port, ObjectKey key)
    {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public ObjectKey getObjectKeyObject()
    {
        return key;
    }

    /** Returns the list of org.omg.IOP.TaggedComponent (live). */
    public List getComponents()
    {
        return components;
    }

    public void addComponent(TaggedComponent c)
    {
        components.add(c);
    }

    /** Returns the data of the first component with the tag, or null. */
    public byte[] getComponentData(int tag)
    {
        for (Object c : components)
            if (((TaggedComponent) c).tag == tag)
                return ((TaggedComponent) c).component_data;
        return null;
    }

    /** A new profile with the same host, port, components and connection and the given key. */
    public Profile copy(ObjectKey newKey)
    {
        Profile p = new Profile(host, port, newKey);
        p.components.addAll(components);
        p.connection = connection;
        return p;
    }

    /** The connection a callback reference (port 0) was read from, or null. */
    public com.ibm.rmi.iiop.Connection getConnection()
    {
        return connection;
    }

    public void setConnection(com.ibm.rmi.iiop.Connection c)
    {
        connection = c;
    }

    /** Returns the profile body as a CDR encapsulation. */
    public byte[] toBytes(com.ibm.rmi.iiop.ORB orb)
    {
        CDROutputStream out = orb.newOutputStream();
        out.putEndian();
        out.write_octet((byte) 1);
        out.write_octet((byte) 2);
        out.write_string(host);
        out.write_ushort((short) port);
        com.ibm.rmi.iiop.GIOPMessage.writeOctets(out, key == null ? new byte[0] : key.getBytes());
        TaggedComponentSeqHelper.write(out, (TaggedComponent[]) components.toArray(new TaggedComponent[0]));
        return out.toByteArray();
    }

    /** Reads a profile body (IIOP 1.0 to 1.2) from its CDR encapsulation. */
    public static Profile read(com.ibm.rmi.iiop.ORB orb, byte[] body)
    {
        CDRInputStream in = orb.newInputStream(body, body.length);
        in.consumeEndian();
        in.read_octet();
        int minor = in.read_octet();
        Profile p = new Profile(in.read_string(), in.read_ushort() & 0xffff,
                                new ObjectKey(com.ibm.rmi.iiop.GIOPMessage.readOctets(in)));
        if (minor >= 1)
            p.components.addAll(java.util.Arrays.asList(TaggedComponentSeqHelper.read(in)));
        return p;
    }

    /** True when both profiles name the same address and key. */
    public boolean isEquivalent(Profile p)
    {
        return p != null && port == p.port && host.equals(p.host)
            && java.util.Arrays.equals(key.getBytes(), p.key.getBytes());
    }
}
