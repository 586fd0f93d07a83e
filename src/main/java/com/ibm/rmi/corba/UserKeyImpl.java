/*
 * Wraps a byte array as a user key compared and hashed by content; the array is held without
 * copying, so changing it after the key goes into a hash table loses that entry.
 */
package com.ibm.rmi.corba;

import java.util.Arrays;

import com.ibm.CORBA.iiop.UserKey;

/** A user key of plain bytes; keys with equal bytes are equal. */
public class UserKeyImpl implements UserKey
{
    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes) { this.bytes = bytes; }
    public byte[] getBytes() { return bytes; }
    public int hashCode() { return Arrays.hashCode(bytes); }

    public boolean equals(Object o) { return o instanceof UserKey k && Arrays.equals(bytes, k.getBytes()); }
}
