package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An object key. Keys of this ORB are a magic, the subcontract id, the server id and the
 * object id; any other bytes (such as "NameService" or "INIT") form a foreign key.
 */
public class ObjectKey
{
    private static final int MAGIC = 0x49424D4B;
    private final byte[] bytes;

    /** Wraps key bytes as read from a profile or request. */
    public ObjectKey(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /** Makes a key of this ORB. */
    public static ObjectKey create(int subcontractId, int serverId, byte[] id)
    {
        return new ObjectKey(ByteBuffer.allocate(12 + id.length).putInt(MAGIC)
            .putInt(subcontractId).putInt(serverId).put(id).array());
    }

    /** Returns the key bytes. */
    public byte[] getBytes()
    {
        return bytes;
    }

    private boolean isOwn()
    {
        return bytes.length >= 12 && ByteBuffer.wrap(bytes).getInt() == MAGIC;
    }

    /** Returns the subcontract id, -1 for a foreign key. */
    public int getSubcontractId()
    {
        return isOwn() ? ByteBuffer.wrap(bytes).getInt(4) : -1;
    }

    /** Returns the server id, -1 for a foreign key. */
    public int getServerId()
    {
        return isOwn() ? ByteBuffer.wrap(bytes).getInt(8) : -1;
    }

    /** Returns the object id (the whole key for a foreign key). */
    public byte[] getId()
    {
        return isOwn() ? Arrays.copyOfRange(bytes, 12, bytes.length) : bytes;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    public String toString()
    {
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
