/*
 * Builds a tree of DynAnys from a TypeCode and reads or writes it in the CDR layout of that type.
 * make strips aliases, picks the subclass for the kind and records member names, member types and
 * bounds, then read fills the object from a stream, or with default values when the stream is
 * null. Basic, enum and fixed values sit in val, while constructed values keep child DynAnys in
 * comps with a cursor pos. write marshals back in the same layout, and to_any, copy, equal and
 * take all work by writing and re-reading. For unions, pick must run after every change to the
 * discriminator in component 0.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;
import static org.omg.CORBA.TCKind.*;

import com.ibm.CORBA.ras.ORBRas;

import java.io.Serializable;
import java.math.*;
import java.util.*;
import java.util.stream.IntStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.*;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.*;

/** The generic DynAny: basic, enum and fixed values in an Any, constructed ones as component DynAnys. */
public class DynAnyImpl extends LocalObject implements DynAny
{
    ORB orb;
    TypeCode tc, rt, dtc;     // type, type without aliases, union discriminator type
    /**
     * kind is the TCKind value of rt; pos is the current component or -1; bound is 0 for unbounded
     * strings and sequences; defaultIndex and memberIndex are -1 when there is none.
     */
    int kind, pos = -1, bound, defaultIndex = -1, memberIndex = -1;
    String id;
    ArrayList<String> names = new ArrayList<>();
    /**
     * Member types in order, or the single element or content type for a sequence, array or value
     * box; empty for basic and enum kinds.
     */
    ArrayList<TypeCode> types = new ArrayList<>();
    DynAnyImpl[] labels;      // a union's labels, null at the default member
    /**
     * Set only by the default branch of read (basic, enum and fixed kinds); at and write test it
     * for null to tell a leaf from a constructed value.
     */
    Any val;
    ArrayList<DynAnyImpl> comps = new ArrayList<>();
    /**
     * part marks a component, so destroy leaves it usable; nul marks a null value or value box;
     * dead makes chk fail every later call.
     */
    boolean part, nul, dead;

    /** The DynAny of the type, read from in, or the default value when in is null. */
    static DynAnyImpl make(ORB orb, TypeCode tc, InputStream in)
    {
        try
        {
            TypeCode rt = tc;
            // tc keeps the alias for type() and to_any, while all kind tests use the resolved rt.
            while (rt.kind() == tk_alias)
                rt = rt.content_type();
            int k = rt.kind().value();
            // These kinds are rejected before any object exists, so make never returns a
            // half-built DynAny for them.
            if (k == _tk_Principal || k == _tk_longdouble || k >= _tk_native)
                throw new BAD_TYPECODE("DynAny of kind " + k, 1, COMPLETED_NO);
            DynAnyImpl d = switch (k)
            {
            case _tk_enum -> new Enum();
            case _tk_struct, _tk_except -> new Struct();
            case _tk_union -> new Union();
            case _tk_sequence -> new Sequence();
            case _tk_array -> new Array();
            case _tk_fixed -> new Fixed();
            case _tk_value -> new Value();
            case _tk_value_box -> new ValueBox();
            default -> new DynAnyImpl();
            };
            d.orb = orb;
            d.tc = tc;
            d.rt = rt;
            d.kind = k;
            // Sequences and arrays fall through to record their element type. Unions build one
            // label DynAny per explicit label, leaving the default member's slot null, then fall
            // through to collect names and types.
            switch (k)
            {
            case _tk_string: case _tk_wstring:
                d.bound = rt.length();
                break;
            case _tk_sequence: case _tk_array:
                d.bound = rt.length();
                // fall through
            case _tk_value_box:
                d.types.add(rt.content_type());
                break;
            case _tk_union:
                d.dtc = rt.discriminator_type();
                d.defaultIndex = rt.default_index();
                d.labels = new DynAnyImpl[rt.member_count()];
                for (int i = 0; i < d.labels.length; i++)
                    if (i != d.defaultIndex)
                        d.labels[i] = make(orb, d.dtc, rt.member_label(i).create_input_stream());
                // fall through
            case _tk_struct: case _tk_except: case _tk_value: case _tk_enum:
                d.collect(rt);
            }
            // Only exceptions and the value kinds get an id; write puts it on the wire and read
            // uses it to recognise the header.
            if (k == _tk_except || k >= _tk_value)
                d.id = rt.id();
            // A null stream gives default contents.
            d.read(in);
            return d;
        }
        catch (UserException e)
        {
            // TypeCode accessors throw BadKind or Bounds as UserException; they surface as
            // BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString(), 2, COMPLETED_NO);
        }
    }

    /** Collects member names and types, base members first. */
    void collect(TypeCode t) throws UserException
    {
        // For a value type the concrete base's members are collected first, so inherited members
        // come before declared ones in names and types, matching their order on the wire.
        TypeCode b = kind == _tk_value ? t.concrete_base_type() : null;
        if (b != null && b.kind() != tk_null)
            collect(b);
        for (int i = 0; i < t.member_count(); i++)
        {
            names.add(t.member_name(i));
            // An enum records only enumerator names; its value stays in val.
            if (kind != _tk_enum)
                types.add(t.member_type(i));
        }
    }

    /**
     * Decides how many components to read for the kind, then fill reads them; comps is cleared
     * first so re-reading replaces everything.
     */
    void read(InputStream in)
    {
        comps.clear();
        int n = types.size();
        switch (kind)
        {
        // A sequence takes its length from the stream and is empty by default.
        case _tk_sequence -> n = in == null ? 0 : in.read_ulong();
        case _tk_array -> n = bound;
        case _tk_struct, _tk_except ->
        {
            // Of these two kinds only an exception has an id, and its repository id comes before
            // the members on the wire, so it is read and dropped.
            if (in != null && id != null)
                in.read_string();
        }
        case _tk_value, _tk_value_box ->
        {
            // A value is null when there is no stream or valueHeader gives null; a null value has
            // no components.
            nul = in == null || ((com.ibm.rmi.iiop.CDRInputStream) in).valueHeader(id) == null;
            n = nul ? 0 : n;
        }
        case _tk_union ->
        {
            // The discriminator is always component 0. With no stream it is set so member 0 is
            // selected: a free discriminator when member 0 is the default, else member 0's label.
            // pick then adds the member, so n becomes 0 to stop fill adding more.
            add(dtc, in);
            if (in == null)
                component(0).take(defaultIndex == 0 ? unused() : labels[0]);
            pick(in);
            n = 0;
        }
        default ->
        {
            // Leaf kinds hold their value in val; without a stream, fixed starts at zero and the
            // others at set(0), meaning zero, false, empty or the first enumerator.
            val = orb.create_any();
            if (in != null)
                val.read_value(in, rt);
            else if (kind == _tk_fixed)
                val.insert_fixed(BigDecimal.ZERO, rt);
            else
                set(0);
        }
        }
        fill(in, n);
    }

    void fill(InputStream in, int n)
    {
        // memberType clamps the index, so every sequence or array element gets the single element
        // type.
        for (int i = 0; i < n; i++)
            add(memberType(i), in);
        pos = comps.isEmpty() ? -1 : 0;
    }

    /** Replaces the components by the values of a: TypeMismatch, changing nothing, if a type differs. */
    void fill(Any[] a) throws TypeMismatch
    {
        // Every type is checked before comps is cleared, so a TypeMismatch leaves the old
        // components in place.
        for (int i = 0; i < a.length; i++)
            mismatch(!memberType(i).equivalent(a[i].type()));
        comps.clear();
        for (Any x : a)
            add(memberType(comps.size()), x.create_input_stream());
        pos = comps.isEmpty() ? -1 : 0;
    }

    /**
     * Clamping lets sequences and arrays share one stored type: with one element type, i = 5 gives
     * types.get(0).
     */
    TypeCode memberType(int i) { return types.get(Math.min(i, types.size() - 1)); }

    void add(TypeCode t, InputStream in)
    {
        // Components are marked part so destroy on one of them has no effect.
        DynAnyImpl d = make(orb, t, in);
        d.part = true;
        comps.add(d);
    }

    DynAnyImpl component(int i) { return comps.get(i); }

    void write(OutputStream out)
    {
        // Writes in the order read expects: the sequence length, the leaf value, a 0 for a null
        // value, or the value tag and repository id (only the id for an exception), then each
        // component in turn.
        chk();
        if (kind == _tk_sequence)
            out.write_ulong(comps.size());
        else if (val != null)
            val.write_value(out);
        else if (nul)
            out.write_long(0);
        else if (id != null)
        {
            if (kind != _tk_except)
                out.write_long(0x7fffff02);
            out.write_string(id);
        }
        for (DynAnyImpl d : comps)
            d.write(out);
    }

    void chk()
    {
        if (dead)
            throw new OBJECT_NOT_EXIST(1, COMPLETED_NO);
    }

    /** Makes the union member the discriminator selects, unless it is already there. */
    void pick(InputStream in)
    {
        // If the selected member is already present it is kept with its value; otherwise the old
        // member is removed and a new one is read from in, or defaulted when in is null. An index
        // of -1 leaves only the discriminator.
        int m = member(component(0));
        if (comps.size() > 1 && m == memberIndex)
            return;
        memberIndex = m;
        comps.subList(1, comps.size()).clear();
        if (m >= 0)
            add(types.get(m), in);
    }

    /** The union member discriminator d selects: the one it labels, else the default member or -1. */
    int member(DynAny d)
    {
        // Each explicit label is compared with equal; the default slot is skipped because its
        // label is null. With no match the result is defaultIndex, which is -1 for a union without
        // a default.
        for (int i = 0; i < labels.length; i++)
            if (i != defaultIndex && labels[i].equal(d))
                return i;
        return defaultIndex;
    }

    /** A discriminator no explicit label has, or null. */
    DynAnyImpl unused()
    {
        DynAnyImpl d = make(orb, dtc, null);
        // Candidate values start at 0: two for boolean, one per enumerator for an enum, otherwise
        // one more than the member count. For a boolean union labelled only TRUE, v = 0 (FALSE)
        // matches no label and is returned.
        long max = d.kind == _tk_boolean ? 2 : d.kind == _tk_enum ? d.names.size() : labels.length + 1;
        for (long v = 0; v < max; v++)
        {
            d.set(v);
            if (member(d) == defaultIndex)
                return d;
        }
        return null;
    }

    /** Sets the union to the default member (dflt) or to no member: TypeMismatch if it cannot be. */
    void free(boolean dflt) throws TypeMismatch
    {
        DynAnyImpl d = unused();
        // Asking for the default member needs a union with a default, asking for no member needs
        // one without, and both need a free discriminator value; otherwise TypeMismatch before
        // anything changes.
        mismatch(defaultIndex >= 0 != dflt || d == null);
        component(0).take(d);
        pick(null);
        pos = 0;
    }

    /**
     * Copies d by marshalling its value and reading it into this object, so d stays independent.
     */
    void take(DynAny d) { read(d.to_any().create_input_stream()); }

    /** Sets a discriminator to v, or a basic value to its default (v 0). */
    void set(long v)
    {
        // v is written in the kind's wire form and read back into val, so defaults and
        // discriminator values share one path; string, wstring and objref ignore v.
        OutputStream o = orb.create_any().create_output_stream();
        switch (kind)
        {
        case _tk_string -> o.write_string("");
        case _tk_wstring -> o.write_wstring("");
        case _tk_objref -> o.write_Object(null);
        case _tk_wchar -> o.write_wchar((char) v);
        case _tk_short, _tk_ushort -> o.write_short((short) v);
        case _tk_long, _tk_ulong, _tk_enum -> o.write_long((int) v);
        case _tk_boolean, _tk_char, _tk_octet -> o.write_octet((byte) v);
        default -> o.write_longlong(v);
        }
        val.read_value(o.create_input_stream(), rt);
    }

    /** The DynAny an insert or get acts on (this or the current component); k -1: a value type. */
    DynAnyImpl at(int k) throws TypeMismatch, InvalidValue
    {
        chk();
        DynAnyImpl t = this;
        // A leaf, or a DynAny that is itself of kind k, is the target; otherwise the current
        // component is, and InvalidValue is thrown when there is none.
        if (val == null && !is(k))
        {
            invalid(pos < 0);
            t = component(pos);
        }
        mismatch(!t.is(k));
        return t;
    }

    static void invalid(boolean bad) throws InvalidValue
    {
        if (bad)
            throw new InvalidValue();
    }

    static void mismatch(boolean bad) throws TypeMismatch
    {
        if (bad)
            throw new TypeMismatch();
    }

    /**
     * k = -1 matches any kind from tk_value upward, which make limits to value and value box.
     */
    boolean is(int k) { return kind == k || k < 0 && kind >= _tk_value; }

    DynAnyImpl str(int k, String v) throws TypeMismatch, InvalidValue
    {
        DynAnyImpl t = at(k);
        // Bounded strings reject longer text: with bound 5, inserting "abcdef" gives InvalidValue.
        invalid(t.bound > 0 && v.length() > t.bound);
        return t;
    }

    public boolean _is_a(String repId)
    {
        try
        {
            // Turns a repository id into a class name, e.g. "IDL:omg.org/DynamicAny/DynStruct:1.0"
            // into org.omg.DynamicAny.DynStruct, then tests this object against it; an unknown
            // class is logged and gives false.
            return Class.forName("org.omg." + repId.replaceAll("^IDL:omg.org/|:[^:]*$", "").replace('/', '.'))
                .isInstance(this);
        }
        catch (Exception ex)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "_is_a", ex);
            return false;
        }
    }

    void load(Any a) throws TypeMismatch
    {
        // The type check comes first, so a mismatch leaves the contents unchanged.
        mismatch(!tc.equivalent(a.type()));
        read(a.create_input_stream());
    }

    public TypeCode type() { return tc; }
    public void assign(DynAny d) throws TypeMismatch { load(d.to_any()); }
    public void from_any(Any a) throws TypeMismatch, InvalidValue { load(a); }

    public Any to_any()
    {
        Any a = orb.create_any();
        // Writing to a stream and reading back with tc keeps the alias type code on the result.
        OutputStream o = a.create_output_stream();
        write(o);
        a.read_value(o.create_input_stream(), tc);
        return a;
    }

    public boolean equal(DynAny d)
    {
        // d's value is re-read under this type code before the marshalled Anys are compared, so d
        // is checked in this type's layout.
        return tc.equivalent(d.type()) && make(orb, tc, d.to_any().create_input_stream()).to_any().equal(to_any());
    }

    /**
     * dead is set only on a top-level DynAny; components stay usable.
     */
    public void destroy() { dead = !part; }     // components ignore it
    /**
     * A deep copy, made by marshalling this value and reading it back.
     */
    public DynAny copy() { return make(orb, tc, to_any().create_input_stream()); }

    // insert_X, get_X: on the current component, or this if it has none; TypeMismatch for another type,
    // InvalidValue at position -1.
    public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue { at(_tk_boolean).val.insert_boolean(v); }
    public void insert_octet(byte v) throws TypeMismatch, InvalidValue { at(_tk_octet).val.insert_octet(v); }
    public void insert_char(char v) throws TypeMismatch, InvalidValue { at(_tk_char).val.insert_char(v); }
    public void insert_short(short v) throws TypeMismatch, InvalidValue { at(_tk_short).val.insert_short(v); }
    public void insert_ushort(short v) throws TypeMismatch, InvalidValue { at(_tk_ushort).val.insert_ushort(v); }
    public void insert_long(int v) throws TypeMismatch, InvalidValue { at(_tk_long).val.insert_long(v); }
    public void insert_ulong(int v) throws TypeMismatch, InvalidValue { at(_tk_ulong).val.insert_ulong(v); }
    public void insert_float(float v) throws TypeMismatch, InvalidValue { at(_tk_float).val.insert_float(v); }
    public void insert_double(double v) throws TypeMismatch, InvalidValue { at(_tk_double).val.insert_double(v); }
    public void insert_string(String v) throws TypeMismatch, InvalidValue { str(_tk_string, v).val.insert_string(v); }
    public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue { at(_tk_objref).val.insert_Object(v); }
    public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue { at(_tk_TypeCode).val.insert_TypeCode(v); }
    public void insert_longlong(long v) throws TypeMismatch, InvalidValue { at(_tk_longlong).val.insert_longlong(v); }
    public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue { at(_tk_ulonglong).val.insert_ulonglong(v); }
    public void insert_wchar(char v) throws TypeMismatch, InvalidValue { at(_tk_wchar).val.insert_wchar(v); }
    public void insert_wstring(String v) throws TypeMismatch, InvalidValue { str(_tk_wstring, v).val.insert_wstring(v); }
    public void insert_any(Any v) throws TypeMismatch, InvalidValue { at(_tk_any).val.insert_any(v); }
    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue { insert_any(v.to_any()); }

    public void insert_val(Serializable v) throws TypeMismatch, InvalidValue
    {
        // Wraps v in an Any with the target's type code and re-reads it, so all the target's
        // members are rebuilt.
        DynAnyImpl t = at(-1);
        Any a = orb.create_any();
        a.insert_Value(v, t.tc);
        t.read(a.create_input_stream());
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue { return at(_tk_boolean).val.extract_boolean(); }
    public byte get_octet() throws TypeMismatch, InvalidValue { return at(_tk_octet).val.extract_octet(); }
    public char get_char() throws TypeMismatch, InvalidValue { return at(_tk_char).val.extract_char(); }
    public short get_short() throws TypeMismatch, InvalidValue { return at(_tk_short).val.extract_short(); }
    public short get_ushort() throws TypeMismatch, InvalidValue { return at(_tk_ushort).val.extract_ushort(); }
    public int get_long() throws TypeMismatch, InvalidValue { return at(_tk_long).val.extract_long(); }
    public int get_ulong() throws TypeMismatch, InvalidValue { return at(_tk_ulong).val.extract_ulong(); }
    public float get_float() throws TypeMismatch, InvalidValue { return at(_tk_float).val.extract_float(); }
    public double get_double() throws TypeMismatch, InvalidValue { return at(_tk_double).val.extract_double(); }
    public String get_string() throws TypeMismatch, InvalidValue { return at(_tk_string).val.extract_string(); }
    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue { return at(_tk_objref).val.extract_Object(); }
    public TypeCode get_typecode() throws TypeMismatch, InvalidValue { return at(_tk_TypeCode).val.extract_TypeCode(); }
    public long get_longlong() throws TypeMismatch, InvalidValue { return at(_tk_longlong).val.extract_longlong(); }
    public long get_ulonglong() throws TypeMismatch, InvalidValue { return at(_tk_ulonglong).val.extract_ulonglong(); }
    public char get_wchar() throws TypeMismatch, InvalidValue { return at(_tk_wchar).val.extract_wchar(); }
    public String get_wstring() throws TypeMismatch, InvalidValue { return at(_tk_wstring).val.extract_wstring(); }
    public Any get_any() throws TypeMismatch, InvalidValue { return at(_tk_any).val.extract_any(); }
    public Serializable get_val() throws TypeMismatch, InvalidValue { return at(-1).to_any().extract_Value(); }

    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue
    {
        // The result is a new DynAny built from the contained Any and is not linked to this one.
        Any a = get_any();
        return make(orb, a.type(), a.create_input_stream());
    }

    public boolean seek(int i)
    {
        chk();
        // Any out-of-range index sets pos to -1 and gives false: with 3 components, seek(3) gives
        // false. next from -1 goes to 0.
        pos = i >= 0 && i < comps.size() ? i : -1;
        return pos >= 0;
    }

    public void rewind() { seek(0); }
    public boolean next() { return seek(pos + 1); }
    public int component_count() { return comps.size(); }

    public DynAny current_component() throws TypeMismatch
    {
        chk();
        // Leaf kinds have no member types, so they give TypeMismatch; with no current position the
        // result is null.
        mismatch(types.isEmpty());
        return pos < 0 ? null : component(pos);
    }

    // DynEnum: InvalidValue for an unknown enumerator
    public String get_as_string() { return names.get(get_as_ulong()); }
    /**
     * indexOf gives -1 for an unknown name, which set_as_ulong rejects.
     */
    public void set_as_string(String s) throws InvalidValue { set_as_ulong(names.indexOf(s)); }
    /**
     * The enumerator's ordinal is read from val's marshalled form.
     */
    public int get_as_ulong() { return val.create_input_stream().read_ulong(); }

    /**
     * Accepts only ordinals 0 to count - 1, e.g. 0 to 2 for three enumerators.
     */
    public void set_as_ulong(int v) throws InvalidValue { invalid(v < 0 || v >= names.size()); set(v); }

    // DynStruct and DynValue: TypeMismatch without members, InvalidValue at position -1, a wrong count
    public String current_member_name() throws TypeMismatch, InvalidValue { return names.get(cur()); }
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue { return component(cur()).tc.kind(); }

    /**
     * InvalidValue when pos is -1; current_component supplies the TypeMismatch.
     */
    int cur() throws TypeMismatch, InvalidValue { invalid(current_component() == null); return pos; }

    NameDynAnyPair[] dynMembers()
    {
        // Names and components are paired by index, with inherited members first for value types.
        return IntStream.range(0, comps.size()).mapToObj(i -> new NameDynAnyPair(names.get(i), component(i)))
            .toArray(NameDynAnyPair[]::new);
    }

    static NameValuePair[] pairs(NameDynAnyPair[] m)
    {
        return Arrays.stream(m).map(p -> new NameValuePair(p.id, p.value.to_any())).toArray(NameValuePair[]::new);
    }

    public void set_members(NameValuePair[] m) throws TypeMismatch, InvalidValue
    {
        // The count must match exactly. An empty name matches any member, while a non-empty one
        // must equal the member name at the same position.
        invalid(m.length != types.size());
        for (int i = 0; i < m.length; i++)
            mismatch(m[i].id.length() > 0 && !m[i].id.equals(names.get(i)));
        fill(Arrays.stream(m).map(p -> p.value).toArray(Any[]::new));
        // Setting members makes a null value non-null.
        nul = false;
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] m) throws TypeMismatch, InvalidValue { set_members(pairs(m)); }

    // DynUnion: component 0 is the discriminator, 1 the active member
    public DynAny get_discriminator() { return component(0); }

    public void set_discriminator(DynAny d) throws TypeMismatch
    {
        // assign gives TypeMismatch for another discriminator type before pick runs.
        component(0).assign(d);
        pick(null);
        // Points at the member when one is active (1), otherwise at the discriminator (0).
        pos = comps.size() - 1;
    }

    public void set_to_default_member() throws TypeMismatch { free(true); }
    public void set_to_no_active_member() throws TypeMismatch { free(false); }
    public boolean has_no_active_member() { return memberIndex < 0; }
    public TCKind discriminator_kind() { return dtc.kind(); }
    public TCKind member_kind() throws InvalidValue { return member().type().kind(); }
    /**
     * member() is called only for its check, so there is InvalidValue when no member is active.
     */
    public String member_name() throws InvalidValue { member(); return names.get(memberIndex); }

    public DynAny member() throws InvalidValue { invalid(memberIndex < 0); return component(1); }

    // DynSequence and DynArray: InvalidValue past the bound, TypeMismatch for another element type
    public int get_length() { return comps.size(); }
    public Any[] get_elements() { return comps.stream().map(DynAnyImpl::to_any).toArray(Any[]::new); }
    public DynAny[] get_elements_as_dyn_any() { return comps.toArray(new DynAny[0]); }

    public void set_length(int n) throws InvalidValue
    {
        // Negative lengths, and lengths past the bound of a bounded sequence, give InvalidValue.
        invalid(n < 0 || bound > 0 && n > bound);
        int old = comps.size();
        // Components past n are removed, and new ones get the element type's default value.
        comps.subList(Math.min(n, old), old).clear();
        for (int i = old; i < n; i++)
            add(types.get(0), null);
        // A cursor at -1 moves to the first new element when the length grows; otherwise it stays
        // while in range, else it becomes -1. With pos -1, old 2 and n 4, pos becomes 2; with pos
        // 3 and n 2, pos becomes -1.
        pos = pos < 0 && n > old ? old : pos < n ? pos : -1;
    }

    public void set_elements(Any[] e) throws TypeMismatch, InvalidValue
    {
        // An array needs exactly bound elements; a bounded sequence needs at most bound.
        invalid(kind == _tk_array ? e.length != bound : bound > 0 && e.length > bound);
        fill(e);
    }

    public void set_elements_as_dyn_any(DynAny[] d) throws TypeMismatch, InvalidValue
    {
        set_elements(Arrays.stream(d).map(DynAny::to_any).toArray(Any[]::new));
    }

    // DynFixed: set_value gives false when fraction digits were cut
    public String get_value() { return val.extract_fixed().toPlainString(); }

    public boolean set_value(String s) throws TypeMismatch, InvalidValue
    {
        BigDecimal v, t;
        try
        {
            // A trailing d or D is dropped and the fraction is truncated toward zero to the type's
            // scale. With scale 2, "1.239" becomes 1.23 and the result is false. With 4 digits and
            // scale 2, "123.45" has precision 5 and gives InvalidValue.
            v = new BigDecimal(s.trim().replaceFirst("[dD]$", ""));
            t = v.setScale(rt.fixed_scale(), RoundingMode.DOWN);
            invalid(t.precision() > rt.fixed_digits());
        }
        catch (NumberFormatException | BadKind ex)
        {
            // Unparsable text becomes TypeMismatch; the InvalidValue above is not caught here.
            throw new TypeMismatch();
        }
        val.insert_fixed(t, rt);
        return t.compareTo(v) == 0;
    }

    // DynValueCommon and DynValueBox: InvalidValue for the content of a null value
    public boolean is_null() { return nul; }
    /**
     * Re-reading with no stream marks a value type null and drops its components.
     */
    public void set_to_null() { read(null); }
    public Any get_boxed_value() throws InvalidValue { return get_boxed_value_as_dyn_any().to_any(); }
    public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch { set_boxed_value(d.to_any()); }

    public void set_to_value()
    {
        // Does nothing to a value that is already non-null, so its members are kept.
        if (nul)
        {
            nul = false;
            fill(null, types.size());
        }
    }

    public void set_boxed_value(Any a) throws TypeMismatch
    {
        // The type is checked before the value leaves the null state, so a mismatch changes
        // nothing.
        mismatch(!types.get(0).equivalent(a.type()));
        set_to_value();
        component(0).load(a);
    }

    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue { invalid(nul); return component(0); }

    /** The sub-interfaces; DynStruct serves structs and exceptions. */
    public static class Enum extends DynAnyImpl implements DynEnum { }
    /**
     * Adds no behaviour of its own; everything comes from DynAnyImpl.
     */
    public static class Struct extends DynAnyImpl implements DynStruct
    {
        public NameValuePair[] get_members() { return pairs(dynMembers()); }
        public NameDynAnyPair[] get_members_as_dyn_any() { return dynMembers(); }
    }
    public static class Union extends DynAnyImpl implements DynUnion { }
    public static class Sequence extends DynAnyImpl implements DynSequence { }
    public static class Array extends DynAnyImpl implements DynArray { }
    public static class Fixed extends DynAnyImpl implements DynFixed { }
    public static class Value extends DynAnyImpl implements DynValue
    {
        public NameValuePair[] get_members() throws InvalidValue { return pairs(get_members_as_dyn_any()); }
        /**
         * A null value has no members, so InvalidValue is thrown.
         */
        public NameDynAnyPair[] get_members_as_dyn_any() throws InvalidValue { invalid(nul); return dynMembers(); }
    }
    public static class ValueBox extends DynAnyImpl implements DynValueBox { }
}
