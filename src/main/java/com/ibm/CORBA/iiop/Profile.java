package com.ibm.CORBA.iiop;

import java.util.ArrayList;
import java.util.List;

import org.omg.IOP.TaggedComponent;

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
        for (int i = 0; i < components.size(); i++) {
            TaggedComponent c = (TaggedComponent) components.get(i);
            if (c.tag == tag)
                return c.component_data;
        }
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
        byte[] k = key == null ? new byte[0] : key.getBytes();
        out.write_ulong(k.length);
        out.write_octet_array(k, 0, k.length);
        out.write_ulong(components.size());
        for (int i = 0; i < components.size(); i++) {
            TaggedComponent c = (TaggedComponent) components.get(i);
            out.write_ulong(c.tag);
            out.write_ulong(c.component_data.length);
            out.write_octet_array(c.component_data, 0, c.component_data.length);
        }
        byte[] b = out.toByteArray();
        out.releaseBuffer();
        return b;
    }

    /** Reads a profile body (IIOP 1.0 to 1.2) from its CDR encapsulation. */
    public static Profile read(com.ibm.rmi.iiop.ORB orb, byte[] body)
    {
        CDRInputStream in = orb.newInputStream(body, body.length);
        in.consumeEndian();
        in.read_octet();
        int minor = in.read_octet();
        String host = in.read_string();
        int port = in.read_ushort() & 0xffff;
        byte[] k = new byte[in.read_ulong()];
        in.read_octet_array(k, 0, k.length);
        Profile p = new Profile(host, port, new ObjectKey(k));
        for (int n = minor >= 1 ? in.read_ulong() : 0; n > 0; n--) {
            int tag = in.read_ulong();
            byte[] d = new byte[in.read_ulong()];
            in.read_octet_array(d, 0, d.length);
            p.addComponent(new TaggedComponent(tag, d));
        }
        return p;
    }

    /** True when both profiles name the same address and key. */
    public boolean isEquivalent(Profile p)
    {
        return p != null && port == p.port && host.equals(p.host)
            && java.util.Arrays.equals(key.getBytes(), p.key.getBytes());
    }

    public String toString()
    {
        return host + ":" + port + "/" + key;
    }
}
