/*
 * Builds and parses object keys as a 12-byte big-endian header of MAGIC, subcontract id and server
 * id, followed by the object id. A key that does not start with MAGIC is treated whole as a
 * foreign id. Equality and hashing compare the bytes.
 */
package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** An object key: this ORB's are a magic, subcontract, server and object id; other bytes are foreign. */
public class ObjectKey
{
    private static final int MAGIC = 0x49424D4B;
    private final byte[] bytes;

    public ObjectKey(byte[] bytes) { this.bytes = bytes; }
    public byte[] getBytes() { return bytes; }
    public int hashCode() { return Arrays.hashCode(bytes); }
    /**
     * Latin-1 maps each byte to one char, so the string keeps every byte; SubcontractRegistry
     * compares it with INIT.
     */
    public String toString() { return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1); }

    public boolean equals(Object o) { return o instanceof ObjectKey k && Arrays.equals(bytes, k.bytes); }

    public static ObjectKey create(int subcontractId, int serverId, byte[] id)
    {
        // ByteBuffer writes big-endian ints; for example, a 16-byte id gives a 28-byte key.
        return new ObjectKey(ByteBuffer.allocate(12 + id.length).putInt(MAGIC)
            .putInt(subcontractId).putInt(serverId).put(id).array());
    }

    /** The subcontract id, server id (-1 for a foreign key) and object id (the foreign key). */
    public int getSubcontractId()
    {
        // A key shorter than 12 bytes, or one without MAGIC, gives -1, which getServerId and getId
        // use to treat it as foreign.
        return bytes.length >= 12 && ByteBuffer.wrap(bytes).getInt() == MAGIC ? ByteBuffer.wrap(bytes).getInt(4) : -1;
    }

    public int getServerId()
    {
        return getSubcontractId() < 0 ? -1 : ByteBuffer.wrap(bytes).getInt(8);
    }

    public byte[] getId()
    {
        return getSubcontractId() < 0 ? bytes : Arrays.copyOfRange(bytes, 12, bytes.length);
    }
}
