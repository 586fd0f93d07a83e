/*
 * Marshals CORBA values into a growing byte array in big-endian CDR, aligning each primitive to
 * its own size from the start of the stream and encoding narrow text in the char set chosen by
 * setCodeSets. The array starts as a pooled buffer when the requested fragment size equals the
 * ORB's, and goes back to the pool once it is outgrown or released. Encapsulations are written
 * into a child stream from beginEncapsulation, whose base records where its body lies in this
 * stream, and are copied back by endEncapsulation. The GIOP minor version decides whether wide
 * text is allowed and how it is laid out.
 */
package com.ibm.rmi.iiop;

import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;

import com.ibm.rmi.corba.TypeCodeImpl;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.*;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** Big-endian CDR output stream (GIOP 1.0-1.2), pooled buffer when of the fragment size. */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream
{
    private ORB orb;
    private byte[] buf;
    /**
     * pos is the next write index in buf; base is the absolute offset of buf[0] in the outermost
     * stream, non-zero only for encapsulation children; minor is the GIOP minor version, 2 until
     * set.
     */
    private int pos, base, minor = 2;
    /**
     * True while buf belongs to the ORB's pool and must be returned to it exactly once.
     */
    private boolean pooled;
    Charset cs;

    public CDROutputStream(ORB orb, int size, int fragSize)
    {
        this.orb = orb;
        BufferPool p = orb == null ? null : orb.getBufferPool();
        pooled = p != null && orb.getFragmentSize() == fragSize;
        // A private array is at least 16 bytes, so grow can always double a non-zero length.
        buf = pooled ? p.get() : new byte[Math.max(size, 16)];
        // Without an ORB, narrow text defaults to UTF-8.
        setCodeSets(orb == null ? Connection.UTF8 : orb.getCharEncoding(), 0);
    }

    public static int getDefaultBufferSize() { return 1024; }

    public org.omg.CORBA.ORB orb() { return orb; }
    /**
     * Only the char code set is kept; wide text is always UTF-16BE.
     */
    public void setCodeSets(int charSet, int wcharSet) { cs = charset(charSet); }

    static Charset charset(int codeSet)
    {
        // An unknown code set, or a name the JVM cannot load, yields ISO-8859-1.
        Charset c = CodeSetMapping.charset(CodeSetMapping.mapToJavaEncoding(codeSet));
        return c == null ? StandardCharsets.ISO_8859_1 : c;
    }

    public void setGIOPVersion(int major, int minor) { this.minor = minor; }
    public void putEndian() { write_octet((byte) 0); }
    public byte[] toByteArray() { return Arrays.copyOf(buf, pos); }
    public int getSize() { return pos; }

    /** The position from the outermost stream's start (for indirections). */
    public int getAbsolutePosition() { return base + pos; }

    /**
     * Clearing pooled stops a second release; the fresh empty array leaves the stream usable, so
     * toByteArray must come before this call.
     */
    public void releaseBuffer()
    {
        if (pooled)
            orb.getBufferPool().release(buf);
        pooled = false;
        buf = new byte[16];
        pos = 0;
    }

    public void align(int n)
    {
        // -pos & (n - 1) is the padding to the next multiple of n, n being a power of two: pos 5,
        // n 4 gives 3 zero octets, reaching 8; n 1 gives none.
        int p = -pos & (n - 1);
        write_octet_array(new byte[p], 0, p);
    }

    private void grow(int n)
    {
        if (pos + n > buf.length) {
            // Grows to the larger of twice the length and exactly what is needed: length 16, pos
            // 14, n 8 gives 32. The pooled array is released only after its bytes are copied.
            byte[] b = Arrays.copyOf(buf, Math.max(2 * buf.length, pos + n));
            if (pooled)
                orb.getBufferPool().release(buf);
            pooled = false;
            buf = b;
        }
    }

    private void put(long v, int n)
    {
        align(n);
        grow(n);
        // Most significant byte first: put(0x01020304, 4) writes 01 02 03 04; sign-extended narrow
        // values keep only their low n bytes.
        for (int i = n - 1; i >= 0; i--)
            buf[pos++] = (byte) (v >>> (8 * i));
    }

    public InputStream create_input_stream()
    {
        CDRInputStream in = new CDRInputStream(orb, toByteArray(), pos, false, 1, minor);
        in.cs = cs;
        return in;
    }

    public void write_boolean(boolean v) { put(v ? 1 : 0, 1); }
    public void write_octet(byte v) { put(v, 1); }
    public void write_short(short v) { put(v, 2); }
    public void write_ushort(short v) { put(v, 2); }
    public void write_long(int v) { put(v, 4); }
    public void write_ulong(int v) { put(v, 4); }
    public void write_longlong(long v) { put(v, 8); }
    public void write_ulonglong(long v) { put(v, 8); }
    public void write_float(float v) { put(Float.floatToIntBits(v), 4); }
    public void write_double(double v) { put(Double.doubleToLongBits(v), 8); }
    /**
     * Only the low 8 bits are written, with no code set conversion.
     */
    public void write_char(char v) { write_octet((byte) v); }

    static void wide(int minor)
    {
        // GIOP 1.0 cannot carry wide chars, so every wchar and wstring write fails there with
        // MARSHAL.
        if (minor == 0)
            throw new MARSHAL("wchar in GIOP 1.0", 0, COMPLETED_NO);
    }

    public void write_wchar(char v)
    {
        wide(minor);
        // GIOP 1.1 writes an aligned 2-byte unit; 1.2 writes an unaligned length octet 2 then the
        // big-endian unit, so 'A' becomes 02 00 41.
        if (minor < 2)
            write_ushort((short) v);
        else
            write_octet_array(new byte[] {2, (byte) (v >> 8), (byte) v}, 0, 3);
    }

    /**
     * The length counts encoded bytes including the NUL: "ab" in ISO-8859-1 gives ulong 3, then 61
     * 62 00.
     */
    public void write_string(String s) { text((s + "\0").getBytes(cs), 1); }

    public void write_wstring(String s)
    {
        wide(minor);
        // GIOP 1.1 adds a NUL and counts 2-byte units, so "ab" gives ulong 3 and 6 bytes; 1.2 has
        // no NUL and counts bytes, so "ab" gives ulong 4 and 4 bytes.
        text((minor < 2 ? s + "\0" : s).getBytes(StandardCharsets.UTF_16BE), minor < 2 ? 2 : 1);
    }

    private void text(byte[] b, int unit)
    {
        write_ulong(b.length / unit);
        write_octet_array(b, 0, b.length);
    }

    public void write_octet_array(byte[] v, int off, int len)
    {
        grow(len);
        System.arraycopy(v, off, buf, pos, len);
        pos += len;
    }

    public void write_boolean_array(boolean[] v, int o, int n) { while (n-- > 0) write_boolean(v[o++]); }
    public void write_char_array(char[] v, int o, int n) { while (n-- > 0) write_char(v[o++]); }
    public void write_wchar_array(char[] v, int o, int n) { while (n-- > 0) write_wchar(v[o++]); }
    public void write_short_array(short[] v, int o, int n) { while (n-- > 0) write_short(v[o++]); }
    public void write_ushort_array(short[] v, int o, int n) { write_short_array(v, o, n); }
    public void write_long_array(int[] v, int o, int n) { while (n-- > 0) write_long(v[o++]); }
    public void write_ulong_array(int[] v, int o, int n) { write_long_array(v, o, n); }
    public void write_longlong_array(long[] v, int o, int n) { while (n-- > 0) write_longlong(v[o++]); }
    public void write_ulonglong_array(long[] v, int o, int n) { write_longlong_array(v, o, n); }
    public void write_float_array(float[] v, int o, int n) { while (n-- > 0) write_float(v[o++]); }
    public void write_double_array(double[] v, int o, int n) { while (n-- > 0) write_double(v[o++]); }
    public void write_fixed(BigDecimal v) { write_fixed(v, (short) 0, (short) v.scale()); }

    /** Writes packed decimal digits, then the sign. */
    public void write_fixed(BigDecimal v, short digits, short scale)
    {
        String d = v.movePointRight(scale).toBigInteger().abs().toString();
        if (digits > 0 && d.length() > digits)
            throw new DATA_CONVERSION("fixed " + v, 0, COMPLETED_NO);
        // Leading zeros make the count at least digits and odd, so with the sign nibble it fills
        // whole octets: "15" becomes "015", and with digits 4 "00015".
        while (d.length() < digits || d.length() % 2 == 0)
            d = "0" + d;
        d += v.signum() < 0 ? "d" : "c";
        // Pairs of nibbles are read as hex: -1.5 at scale 1 gives "015d", written as octets 01 5d.
        for (int i = 0; i < d.length(); i += 2)
            write_octet((byte) Integer.parseInt(d.substring(i, i + 2), 16));
    }

    /** Starts an encapsulation: the returned stream holds its body, endian octet written. */
    public CDROutputStream beginEncapsulation()
    {
        // Aligning now means the length ulong from endEncapsulation adds no padding, so the body
        // truly starts at pos + 4, which the child's base relies on.
        align(4);
        CDROutputStream e = new CDROutputStream(orb, 64, 0);
        e.base = base + pos + 4;
        e.minor = minor;
        e.cs = cs;
        e.putEndian();
        return e;
    }

    /**
     * Nothing may be written here between beginEncapsulation and this call, or the child's base no
     * longer matches where its body lands.
     */
    public void endEncapsulation(CDROutputStream e) { text(e.toByteArray(), 1); }

    /**
     * Each call starts with an empty identity map, so nothing recorded for one TypeCode carries
     * into the next.
     */
    public void write_TypeCode(TypeCode tc) { TypeCodeImpl.write(tc, this, new IdentityHashMap(), 0); }

    public void write_any(Any a)
    {
        write_TypeCode(a.type());
        a.write_value(this);
    }

    public void write_Object(org.omg.CORBA.Object obj)
    {
        ((com.ibm.rmi.IOR) (obj == null ? com.ibm.rmi.IOR.NULL : orb.objectToIOR(obj))).write(this);
    }

    public void write_value(Serializable v) { write_value(v, (String) null); }

    /** Writes an IDL valuetype (a StreamableValue) under its own repository id; no chunking. */
    public void write_value(Serializable v, String id)
    {
        // Null is allowed and becomes the null value; any other non-StreamableValue fails before
        // anything is written.
        if (v != null && !(v instanceof StreamableValue))
            throw new MARSHAL("not an IDL value: " + v.getClass(), 0, COMPLETED_NO);
        // The repository id is the value's first truncatable id, not the id argument; the body
        // follows only when a non-null header was written.
        if (valueHeader(v == null ? null : ((StreamableValue) v)._truncatable_ids()[0]))
            ((StreamableValue) v)._write(this);
    }

    public void write_value(Serializable v, BoxedValueHelper h)
    {
        if (valueHeader(v == null ? null : h.get_id()))
            h.write_value(this, v);
    }

    /** Writes the header of a value of this repository id, or a null value; false for null. */
    public boolean valueHeader(String id)
    {
        // A null value is the single long 0; otherwise a fixed non-zero tag precedes the id
        // string, with no chunking or indirection.
        write_long(id == null ? 0 : 0x7fffff02);
        if (id != null)
            write_string(id);
        return id != null;
    }
}
