/*
 * Models every TypeCode kind in one class, keeping only the parameters its kind uses and gating
 * each accessor with a per-kind bitmask. write encodes a TypeCode into CDR with indirections for
 * recursion, and read decodes one and may share it through the ORB's TypeCodeFactory. equal,
 * equivalent and get_compact_typecode all work by encoding in one of four modes and then comparing
 * or rereading the bytes. Constructors fill member arrays through members and fix, which tie
 * recursive references back to the enclosing TypeCode.
 */
package com.ibm.rmi.corba;

import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;
import static org.omg.CORBA.TCKind.*;

import com.ibm.rmi.iiop.*;
import java.util.*;
import java.util.function.IntFunction;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/** A TypeCode of any kind, read and written in CDR; equal, equivalent and get_compact_typecode use that. */
public class TypeCodeImpl extends TypeCode
{
    /**
     * Each constant is a set of kinds, with bit k standing for kind k, so (SET >> k & 1) tests
     * membership; ENCAP holds the kinds written as an encapsulation and INNER those with one
     * nested TypeCode ahead of their members.
     */
    private static final long ID = bits(_tk_objref, _tk_struct, _tk_union, _tk_enum, _tk_alias, _tk_except,
            _tk_value, _tk_value_box, _tk_native, _tk_abstract_interface, 33),
        MEMBERS = bits(_tk_struct, _tk_union, _tk_enum, _tk_except, _tk_value),
        TYPES = bits(_tk_struct, _tk_union, _tk_except, _tk_value),
        LENGTH = bits(_tk_string, _tk_sequence, _tk_array, _tk_wstring),
        CONTENT = bits(_tk_sequence, _tk_array, _tk_alias, _tk_value_box),
        ENCAP = ID | bits(_tk_sequence, _tk_array), UNION = bits(_tk_union), FIXED = bits(_tk_fixed),
        VALUE = bits(_tk_value), INNER = CONTENT | UNION | VALUE;
    /**
     * One shared instance per parameterless kind below tk_fixed, handed out by get_primitive_tc
     * and read, so these must never be changed.
     */
    private static final TypeCodeImpl[] prims = new TypeCodeImpl[_tk_fixed];

    /**
     * def is the union's default member index, -1 for none; offset is the recursion depth a
     * sequence built with the offset constructor waits for, cleared once fix resolves it.
     */
    private int kind, length, def = -1, offset;
    private short digits, scale, mod;
    private String id = "", name = "";
    private String[] names;
    private TypeCode[] types;
    private Any[] labels;
    private short[] vis;
    /** Content type, union discriminator or value concrete base. */
    private TypeCode content;

    static {
        for (int k = 0; k < _tk_fixed; k++)
            prims[k] = new TypeCodeImpl(k);
    }

    private static long bits(int... k)
    {
        long b = 0;
        for (int i : k)
            b |= 1L << i;
        return b;
    }

    /** A TypeCode of a kind without parameters. */
    public TypeCodeImpl(int kind) { this.kind = kind; }

    public TypeCodeImpl(ORB orb, int kind, String id, String name)
    {
        this(kind);
        this.id = Objects.toString(id, "");
        this.name = Objects.toString(name, "");
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] m)
    {
        this(orb, kind, id, name);
        members(m.length, i -> m[i].name, i -> m[i].type);
    }

    /** The union member whose label is the octet 0 is the default one. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode disc,
                        UnionMember[] m)
    {
        this(orb, kind, id, name);
        content = disc;
        labels = new Any[m.length];
        for (int i = 0; i < m.length; i++)
            if ((labels[i] = m[i].label).type().kind().value() == _tk_octet)
                def = i;
        members(m.length, i -> m[i].name, i -> m[i].type);
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] m)
    {
        this(orb, kind, id, name);
        names = m.clone();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode c)
    {
        this(orb, kind, id, name);
        content = c;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound) { this(kind); length = bound; }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode c) { this(orb, kind, bound); content = c; }

    /** A sequence of the TypeCode offset levels up, set when that TypeCode is made. */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) { this(orb, kind, bound); this.offset = offset; }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale)
    {
        this(kind);
        this.digits = digits;
        this.scale = scale;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short mod, TypeCode base,
                        ValueMember[] m)
    {
        this(orb, kind, id, name);
        this.mod = mod;
        content = base;
        vis = new short[m.length];
        for (int i = 0; i < m.length; i++)
            vis[i] = m[i].access;
        members(m.length, i -> m[i].name, i -> m[i].type);
    }

    /** A placeholder for the struct, union or value of this id that will hold it. */
    public TypeCodeImpl(ORB orb, String id) { this(orb, -1, id, null); }

    /** Sets the members; recursive TypeCodes among their types resolve to this one. */
    private void members(int n, IntFunction<String> name, IntFunction<TypeCode> type)
    {
        names = new String[n];
        types = new TypeCode[n];
        // Identity-keyed, so each nested TypeCode object is walked at most once per members call,
        // which also stops a cycle from recursing forever.
        IdentityHashMap seen = new IdentityHashMap();
        for (int i = 0; i < n; i++) {
            names[i] = name.apply(i);
            types[i] = fix(type.apply(i), 1, seen);
        }
    }

    /**
     * Walks a member TypeCode depth levels below this one: a placeholder with this id becomes this
     * TypeCode, and a sequence whose offset equals its depth gets this as content. Example: a
     * struct whose member is a sequence made with offset 1 gets that sequence's content set to the
     * struct, with offset reset to 0 so a later enclosing TypeCode leaves it alone.
     */
    private TypeCode fix(TypeCode t, int depth, Map seen)
    {
        if (!(t instanceof TypeCodeImpl c))
            return t;
        if (c.kind == -1)
            return id.equals(c.id) ? this : c;
        if (seen.put(c, c) != null)
            return c;
        if (c.offset == depth) {
            // This changes the caller's sequence object in place, so it stays tied to the first
            // TypeCode that resolves it.
            c.content = this;
            c.offset = 0;
        } else
            c.content = fix(c.content, depth + 1, seen);
        for (int i = 0; c.types != null && i < c.types.length; i++)
            c.types[i] = fix(c.types[i], depth + 1, seen);
        return c;
    }

    /** The shared TypeCode of a primitive kind (strings unbounded); BAD_PARAM for others. */
    public static TypeCode get_primitive_tc(TCKind kind)
    {
        int k = kind.value();
        // Kinds at or above tk_fixed and the encapsulated ones need parameters, so they have no
        // shared instance; string and wstring pass with length 0.
        if (k >= _tk_fixed || (ENCAP >> k & 1) != 0)
            throw new BAD_PARAM("not a primitive TypeCode kind: " + k, 0, COMPLETED_NO);
        return prims[k];
    }

    /** t with its aliases taken off. */
    public static TypeCode strip(TypeCode t)
    {
        try {
            while (t.kind().value() == _tk_alias)
                t = t.content_type();
            return t;
        } catch (BadKind e) {
            throw new BAD_TYPECODE(e.toString(), 0, COMPLETED_NO);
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
        // Bounds are checked against names, so every kind in the set must have names filled, as
        // members and the enum constructor do.
        if (i < 0 || i >= names.length)
            throw new Bounds();
    }

    public TCKind kind()
    {
        // A placeholder that fix never replaced keeps kind -1 and fails here.
        if (kind < 0)
            throw new BAD_TYPECODE("unresolved recursive TypeCode " + id, 0, COMPLETED_NO);
        return from_int(kind);
    }

    /* The parameter operations: BadKind for a kind without the parameter, Bounds for a bad index. */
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
    public String member_name(int i) throws BadKind, Bounds { check(MEMBERS, i); return names[i]; }
    public TypeCode member_type(int i) throws BadKind, Bounds { check(TYPES, i); return types[i]; }
    public Any member_label(int i) throws BadKind, Bounds { check(UNION, i); return labels[i]; }
    public short member_visibility(int i) throws BadKind, Bounds { check(VALUE, i); return vis[i]; }

    /** Same kind and parameters: the same CDR encoding. */
    public boolean equal(TypeCode t) { return same(t, 0); }

    /** Equal once aliases and names are left out; only the ids count where both have one. */
    public boolean equivalent(TypeCode t) { return t != null && same(t, noId(this) || noId(t) ? 3 : 2); }

    /**
     * Mode 2 writes only the id where there is one, while mode 3 writes the full structure with
     * the outer id blank, so the two encodings match only when the stripped TypeCode has no id.
     */
    private static boolean noId(TypeCode t) { return Arrays.equals(encode(t, 2), encode(t, 3)); }

    public TypeCode get_compact_typecode()
    {
        // Mode 1 keeps ids and drops names; rereading those bytes through a stream with no ORB
        // builds a fresh tree that no TypeCode map holds.
        byte[] b = encode(this, 1);
        return read(new CDRInputStream(null, b, b.length, false, 1, 2), new HashMap());
    }

    private boolean same(TypeCode t, int mode)
    {
        // Encodings must be byte-identical, so member order and recursion structure count too.
        return t != null && Arrays.equals(encode(this, mode), encode(t, mode));
    }

    private static byte[] encode(TypeCode t, int mode)
    {
        CDROutputStream out = new CDROutputStream(null, 64, 0);
        write(t, out, new IdentityHashMap(), mode);
        return out.toByteArray();
    }

    /** done: TypeCode -> position; mode 1 drops names, mode 2 also aliases and writes just the id where set, mode 3 as 2 but drops the outer id. */
    public static void write(TypeCode t, CDROutputStream out, Map done, int mode)
    {
        try {
            t = mode > 1 ? strip(t) : t;
            // done holds only TypeCodes still being written, so a hit is a recursive reference,
            // written as -1 and a negative offset from the offset field back to the kind. Example:
            // kind at 16 and offset field at 40 give -24.
            Integer at = (Integer) done.get(t);
            if (at != null) {
                out.write_long(-1);
                out.write_long(at - out.getAbsolutePosition());
                return;
            }
            int k = t.kind().value();
            out.write_long(k);
            if (k == _tk_string || k == _tk_wstring)
                out.write_ulong(t.length());
            if (k == _tk_fixed) {
                out.write_ushort(t.fixed_digits());
                out.write_short(t.fixed_scale());
            }
            if ((ENCAP >> k & 1) == 0)
                return;
            // Records the position of the kind just written, 4 bytes back, before the body so
            // members that refer back to t can point at it.
            done.put(t, out.getAbsolutePosition() - 4);
            CDROutputStream e = out.beginEncapsulation();
            String id = "";
            if ((ID >> k & 1) != 0) {
                e.write_string(id = mode == 3 ? "" : t.id());
                e.write_string(mode > 0 ? "" : t.name());
            }
            // In mode 2 a TypeCode with an id is identified by that id alone: k becomes tk_null,
            // so no later section matches and the body ends after id and name.
            if (mode == 2 && !id.isEmpty())
                k = _tk_null;
            // Only the outermost id is blanked in mode 3; nested TypeCodes are written in mode 2.
            mode = Math.min(mode, 2);
            if (k == _tk_value)
                e.write_short(t.type_modifier());
            if ((INNER >> k & 1) != 0) {
                TypeCode c = k == _tk_union ? t.discriminator_type()
                    : k == _tk_value ? t.concrete_base_type() : t.content_type();
                // A missing discriminator, content or base type is written as the tk_null
                // TypeCode, so the reader still finds a nested TypeCode here.
                write(c == null ? prims[_tk_null] : c, e, done, mode);
            }
            if (k == _tk_union)
                e.write_long(t.default_index());
            if ((LENGTH >> k & 1) != 0)
                e.write_ulong(t.length());
            int n = 0;
            if ((MEMBERS >> k & 1) != 0)
                e.write_ulong(n = t.member_count());
            for (int i = 0; i < n; i++) {
                // The default member's stored label is an octet, not a discriminator value, so a
                // zero discriminator value decoded from eight zero bytes is written in its place.
                if (k == _tk_union && i == t.default_index())
                    AnyImpl.copy(t.discriminator_type(),
                                 new CDRInputStream(null, new byte[8], 8, false, 1, 1), e);
                else if (k == _tk_union)
                    t.member_label(i).write_value(e);
                e.write_string(mode > 0 ? "" : t.member_name(i));
                if ((TYPES >> k & 1) != 0)
                    write(t.member_type(i), e, done, mode);
                if (k == _tk_value)
                    e.write_short(t.member_visibility(i));
            }
            out.endEncapsulation(e);
            // Removed once finished, so a later, non-recursive use of the same TypeCode is written
            // in full rather than as an indirection.
            done.remove(t);
        } catch (BadKind | Bounds ex) {
            throw new BAD_TYPECODE(ex.toString(), 0, COMPLETED_NO);
        }
    }

    /** done: position -> TypeCode; the ORB's TypeCode map shares the outermost read. */
    public static TypeCode read(CDRInputStream in, Map done)
    {
        in.align(4);
        Integer at = in.getAbsolutePosition();
        // Only the call that starts with an empty done is outermost, and only it registers the
        // result with the ORB.
        boolean outer = done.isEmpty();
        int k = in.read_long();
        // getAbsolutePosition is evaluated before read_long, so the target is the offset field's
        // position plus the offset, as write computes it; an unknown target falls through to the
        // MARSHAL below.
        if (k == -1 && done.get(in.getAbsolutePosition() + in.read_long()) instanceof TypeCode t)
            return t;
        if (k < 0 || k > 33)
            throw new MARSHAL("bad TypeCode kind or indirection", 0, COMPLETED_NO);
        TypeCodeImpl t = new TypeCodeImpl(k);
        if (k == _tk_string || k == _tk_wstring)
            t.length = in.read_ulong();
        if (k == _tk_fixed) {
            t.digits = in.read_ushort();
            t.scale = in.read_short();
        }
        if ((ENCAP >> k & 1) == 0)
            return t.length > 0 || k == _tk_fixed ? t : prims[k];
        CDRInputStream e = in.readEncapsulation();
        ORB orb = (ORB) in.orb();
        // Registered before the body is read so indirections inside it resolve to this TypeCode
        // while it is still being filled.
        done.put(at, t);
        if ((ID >> k & 1) != 0) {
            t.id = e.read_string();
            t.name = e.read_string();
        }
        if (k == _tk_value)
            t.mod = e.read_short();
        if ((INNER >> k & 1) != 0)
            t.content = read(e, done);
        if (k == _tk_union)
            t.def = e.read_long();
        if ((LENGTH >> k & 1) != 0)
            t.length = e.read_ulong();
        int n = (MEMBERS >> k & 1) != 0 ? e.read_ulong() : 0;
        // A count larger than the bytes left is rejected before any array is sized from it.
        if (n < 0 || n > e.remaining())
            throw new MARSHAL("bad member count " + n, 0, COMPLETED_NO);
        t.members(n, i -> null, i -> null);
        t.labels = new Any[n];
        t.vis = new short[n];
        for (int i = 0; i < n; i++) {
            if (k == _tk_union) {
                AnyImpl a = new AnyImpl(orb);
                a.read_value(e, t.content);
                // The default member's label becomes an octet, matching the union constructor's
                // marker for the default.
                if (i == t.def)
                    a.insert_octet((byte) 0);
                t.labels[i] = a;
            }
            t.names[i] = e.read_string();
            if ((TYPES >> k & 1) != 0)
                t.types[i] = read(e, done);
            if (k == _tk_value)
                t.vis[i] = e.read_short();
        }
        if (orb == null || t.id.isEmpty() || !outer)
            return t;
        TypeCodeImpl old = orb.getTypeCode(t.id);
        // An equal TypeCode already kept for the id is returned so repeated reads share one
        // instance; otherwise the new one goes to setTypeCode.
        if (old != null && old.equal(t))
            return old;
        orb.setTypeCode(t.id, t);
        return t;
    }
}
