package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.StreamableValue;

/**
 * CDR output stream (big endian): primitives aligned from the start of the stream, strings in
 * the char code set, wchars by the GIOP version's rules, TypeCodes with indirections, Anys,
 * object references, IDL valuetypes and encapsulations.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream
{
    private ORB orb;
    private byte[] buf;
    private int pos, base, minor = 2, charSet;
    private boolean pooled;
    private Charset cs;

    /** Makes a stream of size bytes; a pooled buffer when the ORB's pool is of fragSize. */
    public CDROutputStream(ORB orb, int size, int fragSize)
    {
        this.orb = orb;
        BufferPool p = orb == null ? null : orb.getBufferPool();
        pooled = p != null && p.getBufferSize() == fragSize;
        buf = pooled ? p.get() : new byte[Math.max(size, 16)];
        setCodeSets(orb == null ? 0x00010001 : orb.getCharEncoding(), 0);
    }

    /** Returns the default buffer (and fragment) size, 1024. */
    public static int getDefaultBufferSize() { return 1024; }

    public org.omg.CORBA.ORB orb() { return orb; }

    public void setCodeSets(int charSet, int wcharSet) { cs = charset(this.charSet = charSet); }

    static Charset charset(int codeSet)
    {
        try {
            return Charset.forName(CodeSetMapping.mapToJavaEncoding(codeSet));
        } catch (Exception e) {
            return Charset.forName("ISO-8859-1");
        }
    }

    public void setGIOPVersion(int major, int minor) { this.minor = minor; }
    public void putEndian() { write_octet((byte) 0); }
    public byte[] toByteArray() { return java.util.Arrays.copyOf(buf, pos); }

    public void releaseBuffer()
    {
        if (pooled) {
            orb.getBufferPool().release(buf);
            buf = new byte[16];
            pos = 0;
            pooled = false;
        }
    }

    public int getSize() { return pos; }

    /** Returns the position counted from the start of the outermost stream (for indirections). */
    public int getAbsolutePosition() { return base + pos; }

    public void align(int n)
    {
        int p = (pos + n - 1) & -n;
        grow(p - pos);
        while (pos < p)
            buf[pos++] = 0;
    }

    private void grow(int n)
    {
        if (pos + n > buf.length) {
            byte[] b = java.util.Arrays.copyOf(buf, Math.max(2 * buf.length, pos + n));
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
        for (int i = n - 1; i >= 0; i--)
            buf[pos++] = (byte) (v >>> (8 * i));
    }

    public org.omg.CORBA.portable.InputStream create_input_stream()
    {
        CDRInputStream in = new CDRInputStream(orb, toByteArray(), pos, false, 1, minor);
        in.setCodeSets(charSet, 0);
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

    public void write_char(char v) { write_octet((byte) v); }

    private void wide()
    {
        if (minor == 0)
            throw new MARSHAL("wchar in GIOP 1.0", 0, CompletionStatus.COMPLETED_NO);
    }

    public void write_wchar(char v)
    {
        wide();
        if (minor < 2) {
            write_ushort((short) v);
            return;
        }
        write_octet((byte) 2);
        write_octet((byte) (v >> 8));
        write_octet((byte) v);
    }

    public void write_string(String s)
    {
        byte[] b = s.getBytes(cs);
        write_ulong(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte) 0);
    }

    public void write_wstring(String s)
    {
        wide();
        int n = s.length();
        write_ulong(minor < 2 ? n + 1 : 2 * n);
        for (int i = 0; i < n; i++)
            write_ushort((short) s.charAt(i));
        if (minor < 2)
            write_ushort((short) 0);
    }

    public void write_octet_array(byte[] v, int off, int len)
    {
        grow(len);
        System.arraycopy(v, off, buf, pos, len);
        pos += len;
    }

    /** Writes a sequence of octets: its length, then the bytes. */
    public void write_octet_sequence(byte[] v)
    {
        write_ulong(v.length);
        write_octet_array(v, 0, v.length);
    }

    public void write_boolean_array(boolean[] v, int o, int n) { for (int i = o; i < o + n; i++) write_boolean(v[i]); }
    public void write_char_array(char[] v, int o, int n) { for (int i = o; i < o + n; i++) write_char(v[i]); }
    public void write_wchar_array(char[] v, int o, int n) { for (int i = o; i < o + n; i++) write_wchar(v[i]); }
    public void write_short_array(short[] v, int o, int n) { for (int i = o; i < o + n; i++) write_short(v[i]); }
    public void write_ushort_array(short[] v, int o, int n) { write_short_array(v, o, n); }
    public void write_long_array(int[] v, int o, int n) { for (int i = o; i < o + n; i++) write_long(v[i]); }
    public void write_ulong_array(int[] v, int o, int n) { write_long_array(v, o, n); }
    public void write_longlong_array(long[] v, int o, int n) { for (int i = o; i < o + n; i++) write_longlong(v[i]); }
    public void write_ulonglong_array(long[] v, int o, int n) { write_longlong_array(v, o, n); }
    public void write_float_array(float[] v, int o, int n) { for (int i = o; i < o + n; i++) write_float(v[i]); }
    public void write_double_array(double[] v, int o, int n) { for (int i = o; i < o + n; i++) write_double(v[i]); }
    public void write_fixed(BigDecimal v) { write_fixed(v, (short) 0, (short) v.scale()); }

    /** Writes a fixed of the given digits and scale: packed decimal digits, then the sign. */
    public void write_fixed(BigDecimal v, short digits, short scale)
    {
        String d = v.movePointRight(scale).toBigInteger().abs().toString();
        if (digits > 0 && d.length() > digits)
            throw new org.omg.CORBA.DATA_CONVERSION("fixed " + v, 0, CompletionStatus.COMPLETED_NO);
        while (d.length() < digits || d.length() % 2 == 0)
            d = "0" + d;
        for (int i = 0; i < d.length(); i += 2)
            write_octet((byte) ((d.charAt(i) - '0') << 4 | (i + 1 < d.length()
                ? d.charAt(i + 1) - '0' : v.signum() < 0 ? 0xD : 0xC)));
    }

    /** Starts an encapsulation: the returned stream holds its body, endian octet written. */
    public CDROutputStream beginEncapsulation()
    {
        align(4);
        CDROutputStream e = new CDROutputStream(orb, 64, 0);
        e.base = base + pos + 4;
        e.minor = minor;
        e.setCodeSets(charSet, 0);
        e.putEndian();
        return e;
    }

    /** Writes an encapsulation begun by beginEncapsulation as an octet sequence. */
    public void endEncapsulation(CDROutputStream e) { write_octet_sequence(e.toByteArray()); }

    public void write_TypeCode(TypeCode tc) { TypeCodeImpl.write(tc, this, new IdentityHashMap()); }

    public void write_any(Any a)
    {
        write_TypeCode(a.type());
        a.write_value(this);
    }

    public void write_Object(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            com.ibm.rmi.IOR.NULL.write(this);
        else
            ((com.ibm.rmi.IOR) orb.objectToIOR(obj)).write(this);
    }

    public void write_value(Serializable v) { write_value(v, (String) null); }

    /** Writes an IDL valuetype (a StreamableValue) under its own repository id; no chunking. */
    public void write_value(Serializable v, String id)
    {
        if (v != null && !(v instanceof StreamableValue))
            throw new MARSHAL("not an IDL value: " + v.getClass(), 0, CompletionStatus.COMPLETED_NO);
        if (header(v, v == null ? null : ((StreamableValue) v)._truncatable_ids()[0]))
            ((StreamableValue) v)._write(this);
    }

    public void write_value(Serializable v, BoxedValueHelper h)
    {
        if (header(v, h.get_id()))
            h.write_value(this, v);
    }

    private boolean header(Serializable v, String id)
    {
        write_long(v == null ? 0 : 0x7fffff02);
        if (v != null)
            write_string(id);
        return v != null;
    }
}
