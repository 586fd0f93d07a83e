/*
 * Implements the CORBA Any as a TypeCode plus the value. The value is either its CDR bytes in out
 * or, for inserted object references and values, the object itself in obj. Inserting resets the
 * state through hold() and, for marshalled kinds, writes into a fresh stream from put().
 * Extracting checks the kind with check() and reads back through create_input_stream(). copy()
 * walks a TypeCode to move one value between streams and underlies read_value, write_value and
 * equal, which compares re-marshalled bytes.
 */
package com.ibm.rmi.corba;

import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;
import static org.omg.CORBA.TCKind.*;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.*;

/** An Any: a TypeCode and the value's CDR encoding (inserted references and values kept as they are). */
public class AnyImpl extends Any
{
    private com.ibm.rmi.iiop.ORB orb;
    /**
     * Starts as tk_null with set false, so a new Any holds no value.
     */
    private TypeCode tc = TypeCodeImpl.get_primitive_tc(tk_null);
    /**
     * Non-null only while the value is marshalled; then this stream, not obj, is the value.
     */
    private CDROutputStream out;
    private java.lang.Object obj;
    /**
     * Whether a value is present. type(TypeCode) clears it but keeps the TypeCode.
     */
    private boolean set;

    public AnyImpl(ORB orb) { this.orb = (com.ibm.rmi.iiop.ORB) orb; }

    public TypeCode type() { return tc; }

    /** Sets the TypeCode; the value is dropped. */
    public void type(TypeCode t)
    {
        hold(t, null);
        set = false;
    }

    private OutputStream put(TypeCode t)
    {
        hold(t, null);
        // Every insert gets a new stream, so bytes of an earlier value are never extended.
        return out = new CDROutputStream(orb, 64, 0);
    }

    private OutputStream put(TCKind k) { return put(TypeCodeImpl.get_primitive_tc(k)); }

    /**
     * Drops the old bytes and marks a value present. Marshalling callers set out afterwards, as
     * put() does.
     */
    private void hold(TypeCode t, java.lang.Object o)
    {
        tc = t;
        out = null;
        obj = o;
        set = true;
    }

    private static int kind(TypeCode t) { return TypeCodeImpl.strip(t).kind().value(); }

    private void check(long kinds)
    {
        // kinds is a bit mask indexed by kind value, so bit k accepts kind k. For example,
        // check(1L << _tk_long) passes only for tk_long, and 3L << _tk_value sets the bits for
        // tk_value and the next kind, tk_value_box.
        int k = kind(tc);
        if (!set || (kinds >> k & 1) == 0)
            throw new BAD_OPERATION("Any holds " + (set ? "kind " + k : "no value"), 0, COMPLETED_NO);
    }

    private InputStream get(TCKind k)
    {
        check(1L << k.value());
        return create_input_stream();
    }

    /* Primitive inserts and extracts; extracting another kind raises BAD_OPERATION. */
    public void insert_short(short v) { put(tk_short).write_short(v); }
    public short extract_short() { return get(tk_short).read_short(); }
    public void insert_long(int v) { put(tk_long).write_long(v); }
    public int extract_long() { return get(tk_long).read_long(); }
    public void insert_longlong(long v) { put(tk_longlong).write_longlong(v); }
    public long extract_longlong() { return get(tk_longlong).read_longlong(); }
    public void insert_ushort(short v) { put(tk_ushort).write_ushort(v); }
    public short extract_ushort() { return get(tk_ushort).read_ushort(); }
    public void insert_ulong(int v) { put(tk_ulong).write_ulong(v); }
    public int extract_ulong() { return get(tk_ulong).read_ulong(); }
    public void insert_ulonglong(long v) { put(tk_ulonglong).write_ulonglong(v); }
    public long extract_ulonglong() { return get(tk_ulonglong).read_ulonglong(); }
    public void insert_float(float v) { put(tk_float).write_float(v); }
    public float extract_float() { return get(tk_float).read_float(); }
    public void insert_double(double v) { put(tk_double).write_double(v); }
    public double extract_double() { return get(tk_double).read_double(); }
    public void insert_boolean(boolean v) { put(tk_boolean).write_boolean(v); }
    public boolean extract_boolean() { return get(tk_boolean).read_boolean(); }
    public void insert_char(char v) { put(tk_char).write_char(v); }
    public char extract_char() { return get(tk_char).read_char(); }
    public void insert_wchar(char v) { put(tk_wchar).write_wchar(v); }
    public char extract_wchar() { return get(tk_wchar).read_wchar(); }
    public void insert_octet(byte v) { put(tk_octet).write_octet(v); }
    public byte extract_octet() { return get(tk_octet).read_octet(); }
    public void insert_any(Any v) { put(tk_any).write_any(v); }
    public Any extract_any() { return get(tk_any).read_any(); }
    public void insert_TypeCode(TypeCode v) { put(tk_TypeCode).write_TypeCode(v); }
    public TypeCode extract_TypeCode() { return get(tk_TypeCode).read_TypeCode(); }
    public void insert_string(String v) { put(tk_string).write_string(v); }
    public String extract_string() { return get(tk_string).read_string(); }
    public void insert_wstring(String v) { put(tk_wstring).write_wstring(v); }
    public String extract_wstring() { return get(tk_wstring).read_wstring(); }

    public void insert_Object(org.omg.CORBA.Object v)
    {
        hold(new TypeCodeImpl(orb, _tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object"), v);
    }

    public void insert_Object(org.omg.CORBA.Object v, TypeCode t) { hold(t, v); }

    public org.omg.CORBA.Object extract_Object()
    {
        check(1L << _tk_objref);
        // A reference inserted directly is in obj. One that arrived through read_value is in out
        // and is unmarshalled here.
        return out == null ? (org.omg.CORBA.Object) obj : create_input_stream().read_Object();
    }

    public void insert_Value(Serializable v)
    {
        // A Streamable value supplies its own TypeCode. Any other value gets a value TypeCode with
        // an empty id and name and no members.
        hold(v instanceof Streamable s ? s._type()
             : orb.create_value_tc("", "", (short) 0, null, new ValueMember[0]), v);
    }

    public void insert_Value(Serializable v, TypeCode t) { hold(t, v); }

    public Serializable extract_Value()
    {
        check(3L << _tk_value);
        return out == null ? (Serializable) obj
            : ((org.omg.CORBA_2_3.portable.InputStream) create_input_stream()).read_value();
    }

    public void insert_Streamable(Streamable s)
    {
        // put() resets obj, so the Streamable is stored only after it writes itself.
        // extract_Streamable returns this object without reading the bytes.
        s._write(put(s._type()));
        obj = s;
    }

    public Streamable extract_Streamable()
    {
        // Only obj is tested, not the kind.
        if (!(obj instanceof Streamable s))
            throw new BAD_INV_ORDER("no Streamable in the Any", 0, COMPLETED_NO);
        return s;
    }

    public void insert_fixed(BigDecimal v)
    {
        // Digits and scale come from the BigDecimal; for example, 12.50 gives precision 4 and
        // scale 2.
        insert_fixed(v, orb.create_fixed_tc((short) v.precision(), (short) v.scale()));
    }

    public void insert_fixed(BigDecimal v, TypeCode t)
    {
        try {
            ((CDROutputStream) put(t)).write_fixed(v, t.fixed_digits(), t.fixed_scale());
        } catch (BadKind e) {
            throw new BAD_INV_ORDER("not a fixed TypeCode", 0, COMPLETED_NO);
        }
    }

    public BigDecimal extract_fixed()
    {
        try {
            TypeCode t = TypeCodeImpl.strip(tc);
            // Digits and scale come from the stripped TypeCode, matching how insert_fixed wrote
            // them.
            return ((CDRInputStream) get(tk_fixed)).read_fixed(t.fixed_digits(), t.fixed_scale());
        } catch (BadKind e) {
            throw new BAD_OPERATION(e.toString(), 0, COMPLETED_NO);
        }
    }

    /**
     * Copies exactly one value of type t from in into a new stream, leaving in just past that
     * value.
     */
    public void read_value(InputStream in, TypeCode t) { copy(t, in, put(t)); }

    public void write_value(OutputStream os)
    {
        int k = kind(tc);
        // An unset Any of kind tk_null or tk_void writes nothing; an unset Any of any other kind
        // is an error.
        if (!set && k > _tk_void)
            throw new BAD_OPERATION("Any has no value", 0, COMPLETED_NO);
        // Marshalled bytes are re-copied by TypeCode. Otherwise obj is written as a reference for
        // tk_objref, or as a value if one is set.
        if (out != null)
            copy(tc, out.create_input_stream(), os);
        else if (k == _tk_objref)
            os.write_Object((org.omg.CORBA.Object) obj);
        else if (set)
            ((org.omg.CORBA_2_3.portable.OutputStream) os).write_value((Serializable) obj);
    }

    public OutputStream create_output_stream() { return new CDROutputStream(orb, 64, 0); }

    public InputStream create_input_stream()
    {
        // A value held in obj is first marshalled through write_value into a scratch stream.
        return (out != null ? out : bytes(this)).create_input_stream();
    }

    public boolean equal(Any a)
    {
        // Equal when the TypeCodes are equal and both values marshal to the same bytes. Because
        // bytes() goes through write_value, an Any of another implementation can be compared too.
        return tc.equal(a.type()) && Arrays.equals(bytes(this).toByteArray(),
                                                   bytes(a).toByteArray());
    }

    private CDROutputStream bytes(Any a)
    {
        CDROutputStream o = new CDROutputStream(orb, 64, 0);
        a.write_value(o);
        return o;
    }

    public static void copy(TypeCode t, InputStream in, OutputStream out)
    {
        try {
            // The kind is taken from t as given; aliases recurse through their content type below.
            int k = t.kind().value();
            switch (k) {
            case _tk_null: case _tk_void: return;
            // CDR puts a float as a long's bits, a double as a longlong's, a char as an octet
            case _tk_short: case _tk_ushort: out.write_short(in.read_short()); return;
            case _tk_long: case _tk_ulong: case _tk_enum: case _tk_float: out.write_long(in.read_long()); return;
            case _tk_longlong: case _tk_ulonglong: case _tk_double: out.write_longlong(in.read_longlong()); return;
            case _tk_boolean: case _tk_char: case _tk_octet: out.write_octet(in.read_octet()); return;
            case _tk_wchar: out.write_wchar(in.read_wchar()); return;
            case _tk_any: out.write_any(in.read_any()); return;
            case _tk_TypeCode: out.write_TypeCode(in.read_TypeCode()); return;
            case _tk_objref: out.write_Object(in.read_Object()); return;
            case _tk_string: out.write_string(in.read_string()); return;
            case _tk_wstring: out.write_wstring(in.read_wstring()); return;
            case _tk_alias: copy(t.content_type(), in, out); return;
            case _tk_fixed:
                ((CDROutputStream) out).write_fixed(((CDRInputStream) in).read_fixed(
                    t.fixed_digits(), t.fixed_scale()), t.fixed_digits(), t.fixed_scale());
                return;
            case _tk_sequence: case _tk_array:
                // Arrays take their length from the TypeCode and write no count; sequences read
                // the length ulong and write it again. A count below zero, such as 0xFFFFFFFF read
                // as -1, is rejected before the loop, and so is a count larger than the bytes left
                // in a CDR input.
                int n = k == _tk_array ? t.length() : in.read_ulong();
                if (k == _tk_sequence)
                    out.write_ulong(n);
                if (n < 0 || in instanceof CDRInputStream c && n > c.remaining())
                    throw new MARSHAL("bad sequence length " + n, 0, COMPLETED_NO);
                for (int i = 0; i < n; i++)
                    copy(t.content_type(), in, out);
                return;
            case _tk_union:
                // The discriminator is read into a scratch Any, copied out, and its bytes compared
                // with each non-default label's marshalled bytes. The last match wins; with no
                // match the default index is used. If that index is negative, only the
                // discriminator is copied.
                AnyImpl d = new AnyImpl((ORB) in.orb());
                d.read_value(in, t.discriminator_type());
                d.write_value(out);
                byte[] v = d.out.toByteArray();
                int def = t.default_index(), m = def;
                for (int i = 0; i < t.member_count(); i++)
                    if (i != def && Arrays.equals(d.bytes(t.member_label(i)).toByteArray(), v))
                        m = i;
                if (m >= 0)
                    copy(t.member_type(m), in, out);
                return;
            case _tk_except:
                // An exception's repository id comes before its members; the code then falls
                // through to the struct case.
                out.write_string(in.read_string());
            case _tk_struct:
                members(t, in, out);
                return;
            case _tk_value: case _tk_value_box:
                // The output's valueHeader, given the header read from the input, decides whether
                // members follow.
                if (((CDROutputStream) out).valueHeader(((CDRInputStream) in).valueHeader(t.id())))
                    members(t, in, out);
                return;
            }
            // Reached for kinds with no case above, such as tk_longdouble or tk_native.
            throw new MARSHAL("cannot marshal TypeCode kind " + k, 0, COMPLETED_NO);
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 0, COMPLETED_NO);
        }
    }

    private static void members(TypeCode t, InputStream in, OutputStream out) throws BadKind, Bounds
    {
        int k = t.kind().value();
        // A value box carries only its content.
        if (k == _tk_value_box) {
            copy(t.content_type(), in, out);
            return;
        }
        // A concrete base of kind tk_value is copied first, recursively, so inherited members come
        // before the type's own.
        TypeCode b = k == _tk_value ? t.concrete_base_type() : null;
        if (b != null && b.kind().value() == _tk_value)
            members(b, in, out);
        for (int i = 0; i < t.member_count(); i++)
            copy(t.member_type(i), in, out);
    }
}
