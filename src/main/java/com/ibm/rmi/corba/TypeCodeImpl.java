package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * A TypeCode of any kind. Recursive TypeCodes (create_recursive_tc, recursive sequences)
 * resolve when the struct, union or value holding them is made. Also reads and writes
 * TypeCodes in CDR, with indirections for repeated and recursive ones.
 */
public class TypeCodeImpl extends TypeCode implements Cloneable
{
    private static final long ID = bits(14, 15, 16, 17, 21, 22, 29, 30, 31, 32, 33),
        MEMBERS = bits(15, 16, 17, 22, 29), TYPES = bits(15, 16, 22, 29),
        LENGTH = bits(18, 19, 20, 27), CONTENT = bits(19, 20, 21, 30),
        ENCAP = ID | bits(19, 20), UNION = bits(16), FIXED = bits(28), VALUE = bits(29),
        PRIMITIVE = bits(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 18, 23, 24, 25, 26, 27);
    private static final TypeCodeImpl[] prims = new TypeCodeImpl[28];

    private ORB orb;
    private int kind, length, def = -1, offset;
    private short digits, scale, mod;
    private String id = "", name = "";
    private String[] names;
    private TypeCode[] types;
    private Any[] labels;
    private short[] vis;
    /** Content type, union discriminator or value concrete base. */
    private TypeCode content;

    private static long bits(int... k)
    {
        long b = 0;
        for (int i = 0; i < k.length; i++)
            b |= 1L << k[i];
        return b;
    }

    /** A TypeCode of a kind without parameters. */
    public TypeCodeImpl(int kind) { this.kind = kind; }

    /** objref, native and abstract interface TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name)
    {
        this(kind);
        this.orb = orb;
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    /** struct and exception TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] m)
    {
        this(orb, kind, id, name);
        members(m.length);
        for (int i = 0; i < m.length; i++) {
            names[i] = m[i].name;
            types[i] = m[i].type;
        }
        resolve();
    }

    /** union TypeCodes; the member whose label is the octet 0 is the default one. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode disc,
                        UnionMember[] m)
    {
        this(orb, kind, id, name);
        content = disc;
        members(m.length);
        labels = new Any[m.length];
        for (int i = 0; i < m.length; i++) {
            names[i] = m[i].name;
            types[i] = m[i].type;
            labels[i] = m[i].label;
            if (m[i].label.type().kind().value() == TCKind._tk_octet)
                def = i;
        }
        resolve();
    }

    /** enum TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] m)
    {
        this(orb, kind, id, name);
        names = (String[]) m.clone();
    }

    /** alias and value box TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode c)
    {
        this(orb, kind, id, name);
        content = c;
    }

    /** string and wstring TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, int bound)
    {
        this(orb, kind, null, null);
        length = bound;
    }

    /** sequence and array TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode c)
    {
        this(orb, kind, bound);
        content = c;
    }

    /** A sequence of the TypeCode offset levels up, set when that TypeCode is made. */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset)
    {
        this(orb, kind, bound);
        this.offset = offset;
    }

    /** fixed TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, short digits, short scale)
    {
        this(orb, kind, null, null);
        this.digits = digits;
        this.scale = scale;
    }

    /** value TypeCodes. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short mod, TypeCode base,
                        ValueMember[] m)
    {
        this(orb, kind, id, name);
        this.mod = mod;
        content = base;
        members(m.length);
        vis = new short[m.length];
        for (int i = 0; i < m.length; i++) {
            names[i] = m[i].name;
            types[i] = m[i].type;
            vis[i] = m[i].access;
        }
        resolve();
    }

    /** A placeholder for the struct, union or value of this id that will hold it. */
    public TypeCodeImpl(ORB orb, String id) { this(orb, -1, id, null); }

    private void members(int n)
    {
        names = new String[n];
        types = new TypeCode[n];
    }

    private void resolve()
    {
        IdentityHashMap seen = new IdentityHashMap();
        for (int i = 0; i < types.length; i++)
            types[i] = fix(types[i], 1, seen);
    }

    private TypeCode fix(TypeCode t, int depth, Map seen)
    {
        if (!(t instanceof TypeCodeImpl))
            return t;
        TypeCodeImpl c = (TypeCodeImpl) t;
        if (c.kind == -1)
            return id.equals(c.id) ? this : c;
        if (seen.put(c, c) != null)
            return c;
        if (c.offset == depth) {
            c.content = this;
            c.offset = 0;
        } else if (c.content != null)
            c.content = fix(c.content, depth + 1, seen);
        for (int i = 0; c.types != null && i < c.types.length; i++)
            c.types[i] = fix(c.types[i], depth + 1, seen);
        return c;
    }

    /** Returns the TypeCode of a primitive kind (string and wstring unbounded). */
    public static TypeCode get_primitive_tc(TCKind kind) { return primitive(kind.value()); }

    /** Returns the shared TypeCode of a primitive kind; BAD_PARAM for other kinds. */
    public static TypeCodeImpl primitive(int k)
    {
        if (k < 0 || k > 27 || (PRIMITIVE >> k & 1) == 0)
            throw new BAD_PARAM("not a primitive TypeCode kind: " + k, 0,
                                CompletionStatus.COMPLETED_NO);
        synchronized (prims) {
            if (prims[k] == null)
                prims[k] = new TypeCodeImpl(k);
            return prims[k];
        }
    }

    /** Returns the TypeCode with its aliases taken off. */
    public static TypeCode strip(TypeCode t)
    {
        try {
            while (t.kind().value() == TCKind._tk_alias)
                t = t.content_type();
            return t;
        } catch (BadKind e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private void check(long kinds) throws BadKind
    {
        if ((kinds >> kind & 1) == 0)
            throw new BadKind();
    }

    private void check(long kinds, int i) throws BadKind, Bounds
    {
        check(kinds);
        if (i < 0 || i >= names.length)
            throw new Bounds();
    }

    public TCKind kind()
    {
        if (kind < 0)
            throw new BAD_TYPECODE("unresolved recursive TypeCode " + id, 0,
                                   CompletionStatus.COMPLETED_NO);
        return TCKind.from_int(kind);
    }

    public String id() throws BadKind { check(ID); return id; }
    public String name() throws BadKind { check(ID); return name; }
    public int member_count() throws BadKind { check(MEMBERS); return names.length; }
    public TypeCode discriminator_type() throws BadKind { check(UNION); return content; }
    public int default_index() throws BadKind { check(UNION); return def; }
    public int length() throws BadKind { check(LENGTH); return length; }
    public TypeCode content_type() throws BadKind { check(CONTENT); return content; }
    public short fixed_digits() throws BadKind { check(FIXED); return digits; }
    public short fixed_scale() throws BadKind { check(FIXED); return scale; }
    public short type_modifier() throws BadKind { check(VALUE); return mod; }
    public TypeCode concrete_base_type() throws BadKind { check(VALUE); return content; }

    public String member_name(int i) throws BadKind, Bounds
    {
        check(MEMBERS, i);
        return names[i];
    }

    public TypeCode member_type(int i) throws BadKind, Bounds
    {
        check(TYPES, i);
        return types[i];
    }

    public Any member_label(int i) throws BadKind, Bounds
    {
        check(UNION, i);
        return labels[i];
    }

    public short member_visibility(int i) throws BadKind, Bounds
    {
        check(VALUE, i);
        return vis[i];
    }

    public boolean equal(TypeCode t) { return eq(this, t, false, new ArrayList()); }

    public boolean equivalent(TypeCode t) { return eq(this, t, true, new ArrayList()); }

    private static boolean eq(TypeCode a, TypeCode b, boolean equiv, List s)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (equiv) {
            a = strip(a);
            b = strip(b);
        }
        int k = a.kind().value();
        if (k != b.kind().value())
            return false;
        for (int i = 0; i < s.size(); i += 2)
            if (s.get(i) == a && s.get(i + 1) == b)
                return true;
        s.add(a);
        s.add(b);
        try {
            if ((ID >> k & 1) != 0) {
                if (equiv && a.id().length() > 0 && b.id().length() > 0)
                    return a.id().equals(b.id());
                if (!a.id().equals(b.id()) || !equiv && !a.name().equals(b.name()))
                    return false;
            }
            if (number(a) != number(b) || !eq(inner(a), inner(b), equiv, s))
                return false;
            int n = (MEMBERS >> k & 1) != 0 ? a.member_count() : 0;
            if (n != ((MEMBERS >> k & 1) != 0 ? b.member_count() : 0))
                return false;
            for (int i = 0; i < n; i++)
                if (!equiv && !a.member_name(i).equals(b.member_name(i))
                    || (TYPES >> k & 1) != 0 && !eq(a.member_type(i), b.member_type(i), equiv, s)
                    || k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i))
                    || k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))
                    return false;
            return true;
        } catch (BadKind | Bounds e) {
            return false;
        }
    }

    private static long number(TypeCode t) throws BadKind
    {
        int k = t.kind().value();
        return k == TCKind._tk_union ? t.default_index() : k == TCKind._tk_value ? t.type_modifier()
            : k == TCKind._tk_fixed ? t.fixed_digits() << 16 | t.fixed_scale()
            : (LENGTH >> k & 1) != 0 ? t.length() : 0;
    }

    private static TypeCode inner(TypeCode t) throws BadKind
    {
        int k = t.kind().value();
        TypeCode c = k == TCKind._tk_union ? t.discriminator_type()
            : k == TCKind._tk_value ? t.concrete_base_type()
            : (CONTENT >> k & 1) != 0 ? t.content_type() : null;
        return c == null && k == TCKind._tk_value ? primitive(0) : c;
    }

    public TypeCode get_compact_typecode() { return compact(this, new IdentityHashMap()); }

    private static TypeCode compact(TypeCode t, Map done)
    {
        if (!(t instanceof TypeCodeImpl))
            return t == null ? null : t.get_compact_typecode();
        TypeCodeImpl c = (TypeCodeImpl) t, r = (TypeCodeImpl) done.get(c);
        if (r != null)
            return r;
        try {
            r = (TypeCodeImpl) c.clone();
        } catch (CloneNotSupportedException e) {
            throw new INTERNAL(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
        done.put(c, r);
        r.name = "";
        if (c.names != null) {
            r.names = new String[c.names.length];
            Arrays.fill(r.names, "");
        }
        if (c.types != null)
            r.types = new TypeCode[c.types.length];
        for (int i = 0; c.types != null && i < c.types.length; i++)
            r.types[i] = compact(c.types[i], done);
        r.content = compact(c.content, done);
        return r;
    }

    /** Writes a TypeCode in CDR; done maps the TypeCodes written to their positions. */
    public static void write(TypeCode t, CDROutputStream out, Map done)
    {
        try {
            Integer at = (Integer) done.get(t);
            if (at != null) {
                out.write_long(-1);
                out.write_long(at - out.getAbsolutePosition());
                return;
            }
            int k = t.kind().value();
            out.write_long(k);
            if (k == TCKind._tk_string || k == TCKind._tk_wstring)
                out.write_ulong(t.length());
            if (k == TCKind._tk_fixed) {
                out.write_ushort(t.fixed_digits());
                out.write_short(t.fixed_scale());
            }
            if ((ENCAP >> k & 1) == 0)
                return;
            done.put(t, out.getAbsolutePosition() - 4);
            CDROutputStream e = out.beginEncapsulation();
            if ((ID >> k & 1) != 0) {
                e.write_string(t.id());
                e.write_string(t.name());
            }
            if (k == TCKind._tk_value)
                e.write_short(t.type_modifier());
            if (k == TCKind._tk_union || k == TCKind._tk_value || (CONTENT >> k & 1) != 0)
                write(inner(t), e, done);
            if (k == TCKind._tk_union)
                e.write_long(t.default_index());
            if (k == TCKind._tk_sequence || k == TCKind._tk_array)
                e.write_ulong(t.length());
            int n = (MEMBERS >> k & 1) != 0 ? t.member_count() : 0;
            if ((MEMBERS >> k & 1) != 0)
                e.write_ulong(n);
            for (int i = 0; i < n; i++) {
                if (k == TCKind._tk_union && i == t.default_index())
                    AnyImpl.copy(null, t.discriminator_type(), new CDRInputStream(null,
                                 new byte[8], 8, false, 1, 1), e);
                else if (k == TCKind._tk_union)
                    t.member_label(i).write_value(e);
                e.write_string(t.member_name(i));
                if ((TYPES >> k & 1) != 0)
                    write(t.member_type(i), e, done);
                if (k == TCKind._tk_value)
                    e.write_short(t.member_visibility(i));
            }
            out.endEncapsulation(e);
        } catch (BadKind | Bounds ex) {
            throw new BAD_TYPECODE(ex.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Reads a TypeCode in CDR; done maps positions to the TypeCodes read there. A TypeCode with
     * a repository id equal to one in the ORB's TypeCode map is replaced by that one.
     */
    public static TypeCode read(CDRInputStream in, Map done)
    {
        in.align(4);
        Integer at = in.getAbsolutePosition();
        int k = in.read_long();
        ORB orb = (ORB) in.orb();
        if (k == -1) {
            int p = in.getAbsolutePosition();
            TypeCode t = (TypeCode) done.get(p + in.read_long());
            if (t == null)
                throw new MARSHAL("bad TypeCode indirection", 0, CompletionStatus.COMPLETED_NO);
            return t;
        }
        if (k == TCKind._tk_string || k == TCKind._tk_wstring)
            return new TypeCodeImpl(orb, k, in.read_ulong());
        if (k == TCKind._tk_fixed)
            return new TypeCodeImpl(orb, k, in.read_ushort(), in.read_short());
        if (k < 0 || k > 33)
            throw new MARSHAL("bad TypeCode kind " + k, 0, CompletionStatus.COMPLETED_NO);
        if ((ENCAP >> k & 1) == 0)
            return primitive(k);
        CDRInputStream e = in.readEncapsulation();
        TypeCodeImpl t = new TypeCodeImpl(orb, k, null, null);
        done.put(at, t);
        if ((ID >> k & 1) != 0) {
            t.id = e.read_string();
            t.name = e.read_string();
        }
        if (k == TCKind._tk_value)
            t.mod = e.read_short();
        if (k == TCKind._tk_union || k == TCKind._tk_value || (CONTENT >> k & 1) != 0)
            t.content = read(e, done);
        if (k == TCKind._tk_union)
            t.def = e.read_long();
        if (k == TCKind._tk_sequence || k == TCKind._tk_array)
            t.length = e.read_ulong();
        if ((MEMBERS >> k & 1) != 0) {
            int n = e.read_ulong();
            if (n < 0 || n > e.remaining())
                throw new MARSHAL("bad member count " + n, 0, CompletionStatus.COMPLETED_NO);
            t.members(n);
            t.labels = k == TCKind._tk_union ? new Any[n] : null;
            t.vis = new short[n];
            for (int i = 0; i < n; i++) {
                if (k == TCKind._tk_union) {
                    AnyImpl a = new AnyImpl(orb);
                    a.read_value(e, t.content);
                    if (i == t.def)
                        a.insert_octet((byte) 0);
                    t.labels[i] = a;
                }
                t.names[i] = e.read_string();
                if ((TYPES >> k & 1) != 0)
                    t.types[i] = read(e, done);
                if (k == TCKind._tk_value)
                    t.vis[i] = e.read_short();
            }
        }
        if (orb != null && t.id.length() > 0) {
            TypeCodeImpl old = orb.getTypeCode(t.id);
            if (old != null && old.equal(t)) {
                done.put(at, old);
                return old;
            }
            orb.setTypeCode(t.id, t);
        }
        return t;
    }
}
