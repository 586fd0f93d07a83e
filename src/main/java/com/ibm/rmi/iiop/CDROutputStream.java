package com.ibm.rmi.iiop;

import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;

import com.ibm.rmi.corba.TypeCodeImpl;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.*;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/**
 * CDR output stream, big endian: strings in the char code set, wchars by the GIOP version's
 * rules, TypeCodes with indirections, Anys, references, IDL valuetypes, encapsulations.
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
        pooled = p != null && orb.getFragmentSize() == fragSize;
        buf = pooled ? p.get() : new byte[Math.max(size, 16)];
        setCodeSets(orb == null ? 0x00010001 : orb.getCharEncoding(), 0);
    }

    /** The default buffer and fragment size. */
    public static int getDefaultBufferSize() { return 1024; }

    public org.omg.CORBA.ORB orb() { return orb; }
    public void setCodeSets(int charSet, int wcharSet) { cs = charset(this.charSet = charSet); }

    static Charset charset(int codeSet)
    {
        try {
            return Charset.forName(CodeSetMapping.mapToJavaEncoding(codeSet));
        } catch (Exception e) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    public void setGIOPVersion(int major, int minor) { this.minor = minor; }
    public void putEndian() { write_octet((byte) 0); }
    public byte[] toByteArray() { return Arrays.copyOf(buf, pos); }
    public int getSize() { return pos; }

    /** Returns the position from the start of the outermost stream (for indirections). */
    public int getAbsolutePosition() { return base + pos; }

    public void releaseBuffer()
    {
        if (pooled) {
            orb.getBufferPool().release(buf);
            buf = new byte[16];
            pos = 0;
            pooled = false;
        }
    }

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
        for (int i = n - 1; i >= 0; i--)
            buf[pos++] = (byte) (v >>> (8 * i));
    }

    public InputStream create_input_stream()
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

    static void wide(int minor)
    {
        if (minor == 0)
            throw new MARSHAL("wchar in GIOP 1.0", 0, COMPLETED_NO);
    }

    public void write_wchar(char v)
    {
        wide(minor);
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
        byte[] b = (s + "\0").getBytes(cs);
        write_ulong(b.length);
        write_octet_array(b, 0, b.length);
    }

    public void write_wstring(String s)
    {
        wide(minor);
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

    /** Writes a fixed of the given digits and scale: packed decimal digits, then the sign. */
    public void write_fixed(BigDecimal v, short digits, short scale)
    {
        String d = v.movePointRight(scale).toBigInteger().abs().toString();
        if (digits > 0 && d.length() > digits)
            throw new DATA_CONVERSION("fixed " + v, 0, COMPLETED_NO);
        while (d.length() < digits || d.length() % 2 == 0)
            d = "0" + d;
        d += v.signum() < 0 ? "d" : "c";
        for (int i = 0; i < d.length(); i += 2)
            write_octet((byte) Integer.parseInt(d.substring(i, i + 2), 16));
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
    public void endEncapsulation(CDROutputStream e)
    {
        write_ulong(e.pos);
        write_octet_array(e.buf, 0, e.pos);
    }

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
        if (v != null && !(v instanceof StreamableValue))
            throw new MARSHAL("not an IDL value: " + v.getClass(), 0, COMPLETED_NO);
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
