/*
 * Decodes CDR primitives, strings, TypeCodes, object references and value headers from a byte
 * array, honouring alignment and either byte order. Every primitive read goes through align, skip
 * and get over the pos cursor. readEncapsulation opens a child stream over a copy of the
 * encapsulated bytes whose base keeps positions absolute, which TypeCode indirections rely on.
 * Narrow text uses the charset set by setCodeSets, and wide text changes encoding with the minor
 * version.
 */
package com.ibm.rmi.iiop;

import static java.nio.charset.StandardCharsets.*;
import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import java.io.Serializable;
import java.math.*;
import java.nio.charset.Charset;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** CDR input stream over a byte buffer, in either byte order: reads what CDROutputStream writes. */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream
{
    private ORB orb;
    private byte[] buf;
    /**
     * pos is the cursor in buf, size the readable length, base this buffer's offset within the
     * outermost stream, and minor the protocol minor version.
     */
    private int pos, size, base, minor;
    private boolean little;
    Charset cs;

    public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian, int major, int minor)
    {
        this.orb = orb;
        this.buf = buf;
        this.size = size;
        this.little = littleEndian;
        this.minor = minor;
        setCodeSets(orb == null ? Connection.UTF8 : orb.getCharEncoding(), 0);
    }

    public org.omg.CORBA.ORB orb() { return orb; }
    /**
     * Only the narrow code set picks a charset; wide text is decoded as UTF-16 regardless.
     */
    public void setCodeSets(int charSet, int wcharSet) { cs = CDROutputStream.charset(charSet); }
    public void consumeEndian() { little = (read_octet() & 1) != 0; }
    public int remaining() { return size - pos; }
    /**
     * Rounds pos up to a multiple of n, which must be a power of two: pos 5 aligned to 4 gives 8,
     * clamped to size so the following skip reports the overrun.
     */
    public void align(int n) { pos = Math.min((pos + n - 1) & -n, size); }

    /** The position from the outermost stream's start (for indirections). */
    public int getAbsolutePosition() { return base + pos; }

    private int skip(int n)
    {
        // Returns where the skipped region starts; a negative count, such as a huge ulong length
        // read as an int, is rejected too.
        if (n < 0 || n > size - pos)
            throw new MARSHAL("read past end: " + n + " at " + pos, 0, COMPLETED_NO);
        return (pos += n) - n;
    }

    private long get(int n)
    {
        align(n);
        int p = skip(n);
        long v = 0;
        for (int i = 0; i < n; i++)
            v |= (buf[p + i] & 0xffL) << 8 * (little ? i : n - 1 - i);
        return v;
    }

    public boolean read_boolean() { return get(1) != 0; }
    public byte read_octet() { return (byte) get(1); }
    public short read_short() { return (short) get(2); }
    /**
     * Unsigned reads return the same bits as the signed ones, so callers mask for values above the
     * signed range.
     */
    public short read_ushort() { return (short) get(2); }
    public int read_long() { return (int) get(4); }
    public int read_ulong() { return (int) get(4); }
    public long read_longlong() { return get(8); }
    public long read_ulonglong() { return get(8); }
    public float read_float() { return Float.intBitsToFloat((int) get(4)); }
    public double read_double() { return Double.longBitsToDouble(get(8)); }
    public char read_char() { return (char) (read_octet() & 0xff); }

    public char read_wchar()
    {
        CDROutputStream.wide(minor);
        // Below minor 2 a wchar is a fixed two-byte unit in the stream's byte order; otherwise a
        // length octet precedes that many UTF-16 bytes.
        if (minor < 2)
            return (char) read_ushort();
        String s = text(read_octet() & 0xff, 0, UTF_16);
        if (s.length() != 1)
            throw new MARSHAL("bad wchar", 0, COMPLETED_NO);
        return s.charAt(0);
    }

    /** Decodes the next n bytes but the last end. */
    private String text(int n, int end, Charset c)
    {
        return new String(buf, skip(n), Math.max(n - end, 0), c);
    }

    /**
     * The ulong length counts the terminating null, which text drops; a zero length also gives an
     * empty string.
     */
    public String read_string() { return text(read_ulong(), 1, cs); }

    public String read_wstring()
    {
        CDROutputStream.wide(minor);
        int n = read_ulong();
        // From minor 2 the length counts UTF-16 bytes; below that it counts two-byte characters
        // including a terminating one, decoded in the stream's byte order.
        return minor > 1 ? text(n, 0, UTF_16) : text(2 * n, 2, little ? UTF_16LE : UTF_16BE);
    }

    public void read_octet_array(byte[] v, int off, int len)
    {
        System.arraycopy(buf, skip(len), v, off, len);
    }

    public void read_boolean_array(boolean[] v, int o, int n) { while (n-- > 0) v[o++] = read_boolean(); }
    public void read_char_array(char[] v, int o, int n) { while (n-- > 0) v[o++] = read_char(); }
    public void read_wchar_array(char[] v, int o, int n) { while (n-- > 0) v[o++] = read_wchar(); }
    public void read_short_array(short[] v, int o, int n) { while (n-- > 0) v[o++] = read_short(); }
    public void read_ushort_array(short[] v, int o, int n) { read_short_array(v, o, n); }
    public void read_long_array(int[] v, int o, int n) { while (n-- > 0) v[o++] = read_long(); }
    public void read_ulong_array(int[] v, int o, int n) { read_long_array(v, o, n); }
    public void read_longlong_array(long[] v, int o, int n) { while (n-- > 0) v[o++] = read_longlong(); }
    public void read_ulonglong_array(long[] v, int o, int n) { read_longlong_array(v, o, n); }
    public void read_float_array(float[] v, int o, int n) { while (n-- > 0) v[o++] = read_float(); }
    public void read_double_array(double[] v, int o, int n) { while (n-- > 0) v[o++] = read_double(); }
    public BigDecimal read_fixed() { return read_fixed((short) 0, (short) 0); }

    /** Reads packed decimal digits up to the sign nibble. */
    public BigDecimal read_fixed(short digits, short scale)
    {
        String s = "";
        int b;
        do {
            // Each octet adds two hex digits, stopping at the octet whose low nibble is 10 or
            // more, the sign: octets 0x12 0x3c give "123c", the digits "123", and with scale 2 the
            // value 1.23.
            s += Integer.toHexString((b = read_octet() & 0xff) | 0x100).substring(1);
        } while ((b & 0xf) < 10);
        try {
            BigDecimal v = new BigDecimal(new BigInteger(s.substring(0, s.length() - 1)), scale);
            return (b & 0xf) == 0xd ? v.negate() : v;
        } catch (NumberFormatException e) {
            throw new MARSHAL("bad fixed " + s, 0, COMPLETED_NO);
        }
    }

    /** A stream over an encapsulation's body, endian octet consumed. */
    public CDRInputStream readEncapsulation()
    {
        // The child stream starts at 0, so its alignment is relative to the encapsulation's own
        // start, while base keeps getAbsolutePosition counting from the outermost stream; the
        // parent cursor moves past the whole encapsulation at once.
        int n = read_ulong(), at = skip(n);
        CDRInputStream e = new CDRInputStream(orb, Arrays.copyOfRange(buf, at, at + n), n,
                                              little, 1, minor);
        e.base = base + at;
        e.cs = cs;
        e.consumeEndian();
        return e;
    }

    /**
     * A fresh map per call, so indirections resolve only within this one TypeCode.
     */
    public TypeCode read_TypeCode() { return TypeCodeImpl.read(this, new HashMap()); }

    public Any read_any()
    {
        Any a = new AnyImpl(orb);
        a.read_value(this, read_TypeCode());
        return a;
    }

    public org.omg.CORBA.Object read_Object()
    {
        return orb.IORToObject(new com.ibm.rmi.IOR(orb, this));
    }

    /** Reads a reference as a new stub of class c on its delegate. */
    public org.omg.CORBA.Object read_Object(Class c)
    {
        org.omg.CORBA.Object o = read_Object();
        // Any other class must have a no-argument constructor; a failure to create it becomes
        // MARSHAL.
        if (o == null || c.isInstance(o) || !ObjectImpl.class.isAssignableFrom(c))
            return o;
        try {
            ObjectImpl s = (ObjectImpl) c.getDeclaredConstructor().newInstance();
            s._set_delegate(((ObjectImpl) o)._get_delegate());
            return s;
        } catch (Exception e) {
            throw new MARSHAL(e.toString(), 0, COMPLETED_NO);
        }
    }

    public Serializable read_value() { return read_value((String) null); }

    /** Reads an IDL valuetype through the ORB's value factory for its repository id. */
    public Serializable read_value(String id)
    {
        id = valueHeader(id);
        return id == null ? null : orb.lookup_value_factory(id).read_value(this);
    }

    public Serializable read_value(BoxedValueHelper h)
    {
        return valueHeader(h.get_id()) == null ? null : h.read_value(this);
    }

    public Serializable read_value(Serializable v)
    {
        ((Streamable) v)._read(this);
        return v;
    }

    /** Reads a value header: null for a null value, else its first repository id or else id. */
    public String valueHeader(String id)
    {
        int tag = read_long();
        if (tag == 0)
            return null;
        // Only tags from 0x7fffff00 to 0x7fffffff with bit 0x08 clear are accepted.
        if ((tag & 0xffffff08) != 0x7fffff00)
            throw new MARSHAL("unsupported value tag " + Integer.toHexString(tag), 0, COMPLETED_NO);
        // The low bit marks a codebase string, which is read and discarded.
        if ((tag & 1) != 0)
            read_string();
        // When both 0x06 bits are set a long count of ids follows; otherwise the bits shifted down
        // by one give the count.
        int n = (tag & 6) == 6 ? read_long() : (tag & 6) >> 1;
        if (n > 0)
            id = read_string();
        while (--n > 0)
            read_string();
        if (id == null)
            throw new MARSHAL("value without repository id", 0, COMPLETED_NO);
        return id;
    }
}
