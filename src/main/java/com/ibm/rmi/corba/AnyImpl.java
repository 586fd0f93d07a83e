package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.*;

/**
 * An Any: a TypeCode and a value, kept as its CDR encoding (object references and values
 * inserted are kept as they are). Values of any TypeCode are copied by walking the TypeCode.
 */
public class AnyImpl extends Any
{
    private ORB orb;
    private TypeCode tc = TypeCodeImpl.primitive(TCKind._tk_null);
    private com.ibm.CORBA.iiop.CDROutputStream out;
    private java.lang.Object obj;
    private boolean set;

    /** Makes an empty Any (tk_null). */
    public AnyImpl(ORB orb) { this.orb = orb; }

    public TypeCode type() { return tc; }

    /** Sets the TypeCode; the value is dropped. */
    public void type(TypeCode t)
    {
        tc = t;
        out = null;
        obj = null;
        set = false;
    }

    private com.ibm.CORBA.iiop.CDROutputStream buffer() { return orb.newOutputStream(64, 0); }

    private OutputStream put(TypeCode t)
    {
        type(t);
        set = true;
        return out = buffer();
    }

    private OutputStream put(int kind) { return put(TypeCodeImpl.primitive(kind)); }

    private void hold(TypeCode t, java.lang.Object o)
    {
        type(t);
        obj = o;
        set = true;
    }

    private static int kind(TypeCode t) { return TypeCodeImpl.strip(t).kind().value(); }

    private void check(long kinds)
    {
        int k = kind(tc);
        if (!set || (kinds >> k & 1) == 0)
            throw new BAD_OPERATION("Any holds " + (set ? "kind " + k : "no value"), 0,
                                    CompletionStatus.COMPLETED_NO);
    }

    private InputStream get(int kind)
    {
        check(1L << kind);
        return create_input_stream();
    }

    public void insert_short(short v) { put(TCKind._tk_short).write_short(v); }
    public short extract_short() { return get(TCKind._tk_short).read_short(); }
    public void insert_long(int v) { put(TCKind._tk_long).write_long(v); }
    public int extract_long() { return get(TCKind._tk_long).read_long(); }
    public void insert_longlong(long v) { put(TCKind._tk_longlong).write_longlong(v); }
    public long extract_longlong() { return get(TCKind._tk_longlong).read_longlong(); }
    public void insert_ushort(short v) { put(TCKind._tk_ushort).write_ushort(v); }
    public short extract_ushort() { return get(TCKind._tk_ushort).read_ushort(); }
    public void insert_ulong(int v) { put(TCKind._tk_ulong).write_ulong(v); }
    public int extract_ulong() { return get(TCKind._tk_ulong).read_ulong(); }
    public void insert_ulonglong(long v) { put(TCKind._tk_ulonglong).write_ulonglong(v); }
    public long extract_ulonglong() { return get(TCKind._tk_ulonglong).read_ulonglong(); }
    public void insert_float(float v) { put(TCKind._tk_float).write_float(v); }
    public float extract_float() { return get(TCKind._tk_float).read_float(); }
    public void insert_double(double v) { put(TCKind._tk_double).write_double(v); }
    public double extract_double() { return get(TCKind._tk_double).read_double(); }
    public void insert_boolean(boolean v) { put(TCKind._tk_boolean).write_boolean(v); }
    public boolean extract_boolean() { return get(TCKind._tk_boolean).read_boolean(); }
    public void insert_char(char v) { put(TCKind._tk_char).write_char(v); }
    public char extract_char() { return get(TCKind._tk_char).read_char(); }
    public void insert_wchar(char v) { put(TCKind._tk_wchar).write_wchar(v); }
    public char extract_wchar() { return get(TCKind._tk_wchar).read_wchar(); }
    public void insert_octet(byte v) { put(TCKind._tk_octet).write_octet(v); }
    public byte extract_octet() { return get(TCKind._tk_octet).read_octet(); }
    public void insert_any(Any v) { put(TCKind._tk_any).write_any(v); }
    public Any extract_any() { return get(TCKind._tk_any).read_any(); }
    public void insert_TypeCode(TypeCode v) { put(TCKind._tk_TypeCode).write_TypeCode(v); }
    public TypeCode extract_TypeCode() { return get(TCKind._tk_TypeCode).read_TypeCode(); }
    public void insert_string(String v) { put(TCKind._tk_string).write_string(v); }
    public String extract_string() { return get(TCKind._tk_string).read_string(); }
    public void insert_wstring(String v) { put(TCKind._tk_wstring).write_wstring(v); }
    public String extract_wstring() { return get(TCKind._tk_wstring).read_wstring(); }

    public void insert_Object(org.omg.CORBA.Object v)
    {
        insert_Object(v, new TypeCodeImpl(orb, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0",
                                          "Object"));
    }

    public void insert_Object(org.omg.CORBA.Object v, TypeCode t) { hold(t, v); }

    public org.omg.CORBA.Object extract_Object()
    {
        check(1L << TCKind._tk_objref);
        return out == null ? (org.omg.CORBA.Object) obj : create_input_stream().read_Object();
    }

    public void insert_Value(Serializable v)
    {
        insert_Value(v, v instanceof Streamable ? ((Streamable) v)._type()
                     : new TypeCodeImpl(orb, TCKind._tk_value, "", "", (short) 0,
                                        TypeCodeImpl.primitive(0), new ValueMember[0]));
    }

    public void insert_Value(Serializable v, TypeCode t) { hold(t, v); }

    public Serializable extract_Value()
    {
        check(3L << TCKind._tk_value);
        return out == null ? (Serializable) obj
            : ((org.omg.CORBA_2_3.portable.InputStream) create_input_stream()).read_value();
    }

    public void insert_Streamable(Streamable s)
    {
        s._write(put(s._type()));
        obj = s;
    }

    public Streamable extract_Streamable()
    {
        if (!(obj instanceof Streamable))
            throw new BAD_INV_ORDER("no Streamable in the Any", 0, CompletionStatus.COMPLETED_NO);
        return (Streamable) obj;
    }

    public void insert_fixed(BigDecimal v)
    {
        insert_fixed(v, new TypeCodeImpl(orb, TCKind._tk_fixed,
                     (short) v.unscaledValue().abs().toString().length(), (short) v.scale()));
    }

    public void insert_fixed(BigDecimal v, TypeCode t)
    {
        try {
            ((CDROutputStream) put(t)).write_fixed(v, t.fixed_digits(), t.fixed_scale());
        } catch (BadKind e) {
            throw new BAD_INV_ORDER("not a fixed TypeCode", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public BigDecimal extract_fixed()
    {
        try {
            TypeCode t = TypeCodeImpl.strip(tc);
            return ((CDRInputStream) get(TCKind._tk_fixed)).read_fixed(t.fixed_digits(),
                                                                      t.fixed_scale());
        } catch (BadKind e) {
            throw new BAD_OPERATION(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Reads a value of the TypeCode. */
    public void read_value(InputStream in, TypeCode t) { copy(orb, t, in, put(t)); }

    /** Writes the value (not the TypeCode). */
    public void write_value(OutputStream os)
    {
        int k = kind(tc);
        if (!set && k > TCKind._tk_void)
            throw new BAD_OPERATION("Any has no value", 0, CompletionStatus.COMPLETED_NO);
        if (out != null)
            copy(orb, tc, out.create_input_stream(), os);
        else if (k == TCKind._tk_objref)
            os.write_Object((org.omg.CORBA.Object) obj);
        else if (set)
            ((org.omg.CORBA_2_3.portable.OutputStream) os).write_value((Serializable) obj);
    }

    public OutputStream create_output_stream() { return buffer(); }

    public InputStream create_input_stream()
    {
        if (out != null)
            return out.create_input_stream();
        OutputStream o = buffer();
        write_value(o);
        return o.create_input_stream();
    }

    /** Equal TypeCodes and equal encoded values. */
    public boolean equal(Any a)
    {
        if (!tc.equal(a.type()))
            return false;
        com.ibm.CORBA.iiop.CDROutputStream x = buffer(), y = buffer();
        write_value(x);
        a.write_value(y);
        return java.util.Arrays.equals(x.toByteArray(), y.toByteArray());
    }

    /** Copies one value of TypeCode t from in to out. */
    public static void copy(ORB orb, TypeCode t, InputStream in, OutputStream out)
    {
        try {
            int k = t.kind().value();
            switch (k) {
            case TCKind._tk_null: case TCKind._tk_void: return;
            case TCKind._tk_short: case TCKind._tk_ushort: out.write_short(in.read_short()); return;
            case TCKind._tk_long: case TCKind._tk_ulong: case TCKind._tk_enum:
                out.write_long(in.read_long()); return;
            case TCKind._tk_longlong: case TCKind._tk_ulonglong:
                out.write_longlong(in.read_longlong()); return;
            case TCKind._tk_float: out.write_float(in.read_float()); return;
            case TCKind._tk_double: out.write_double(in.read_double()); return;
            case TCKind._tk_boolean: out.write_boolean(in.read_boolean()); return;
            case TCKind._tk_char: out.write_char(in.read_char()); return;
            case TCKind._tk_wchar: out.write_wchar(in.read_wchar()); return;
            case TCKind._tk_octet: out.write_octet(in.read_octet()); return;
            case TCKind._tk_any: out.write_any(in.read_any()); return;
            case TCKind._tk_TypeCode: out.write_TypeCode(in.read_TypeCode()); return;
            case TCKind._tk_objref: out.write_Object(in.read_Object()); return;
            case TCKind._tk_string: out.write_string(in.read_string()); return;
            case TCKind._tk_wstring: out.write_wstring(in.read_wstring()); return;
            case TCKind._tk_alias: copy(orb, t.content_type(), in, out); return;
            case TCKind._tk_fixed:
                ((CDROutputStream) out).write_fixed(((CDRInputStream) in).read_fixed(
                    t.fixed_digits(), t.fixed_scale()), t.fixed_digits(), t.fixed_scale());
                return;
            case TCKind._tk_sequence: case TCKind._tk_array:
                int n = k == TCKind._tk_array ? t.length() : in.read_ulong();
                if (k == TCKind._tk_sequence)
                    out.write_ulong(n);
                if (n < 0 || in instanceof CDRInputStream && n > ((CDRInputStream) in).remaining())
                    throw new MARSHAL("bad sequence length " + n, 0, CompletionStatus.COMPLETED_NO);
                for (int i = 0; i < n; i++)
                    copy(orb, t.content_type(), in, out);
                return;
            case TCKind._tk_union:
                AnyImpl d = new AnyImpl(orb);
                d.read_value(in, t.discriminator_type());
                d.write_value(out);
                int m = t.default_index();
                for (int i = t.member_count() - 1; i >= 0; i--)
                    if (i != t.default_index() && num(t.member_label(i)) == num(d))
                        m = i;
                if (m >= 0)
                    copy(orb, t.member_type(m), in, out);
                return;
            case TCKind._tk_except:
                out.write_string(in.read_string());
            case TCKind._tk_struct:
                members(orb, t, in, out);
                return;
            case TCKind._tk_value: case TCKind._tk_value_box:
                int tag = in.read_long();
                out.write_long(tag == 0 ? 0 : 0x7fffff02);
                if (tag != 0) {
                    out.write_string(((CDRInputStream) in).valueHeader(tag, t.id()));
                    members(orb, t, in, out);
                }
                return;
            }
            throw new MARSHAL("cannot marshal TypeCode kind " + k, 0, CompletionStatus.COMPLETED_NO);
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private static void members(ORB orb, TypeCode t, InputStream in, OutputStream out)
        throws BadKind, Bounds
    {
        int k = t.kind().value();
        if (k == TCKind._tk_value_box) {
            copy(orb, t.content_type(), in, out);
            return;
        }
        TypeCode b = k == TCKind._tk_value ? t.concrete_base_type() : null;
        if (b != null && b.kind().value() == TCKind._tk_value)
            members(orb, b, in, out);
        for (int i = 0; i < t.member_count(); i++)
            copy(orb, t.member_type(i), in, out);
    }

    private static long num(Any a)
    {
        InputStream in = a.create_input_stream();
        switch (kind(a.type())) {
        case TCKind._tk_short: return in.read_short();
        case TCKind._tk_ushort: return in.read_ushort() & 0xffff;
        case TCKind._tk_ulong: return in.read_ulong() & 0xffffffffL;
        case TCKind._tk_longlong: case TCKind._tk_ulonglong: return in.read_longlong();
        case TCKind._tk_boolean: return in.read_boolean() ? 1 : 0;
        case TCKind._tk_char: return in.read_char();
        case TCKind._tk_wchar: return in.read_wchar();
        default: return in.read_long();
        }
    }
}
