/*
 * Gets the DynAnyFactory from one ORB shared by all tests, builds DynAny objects from type codes
 * and checks the limits of each kind. roundTrip is the common check: it calls to_any, makes a
 * fresh DynAny from that Any and compares it with equal against the original.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import org.junit.*;
import org.omg.CORBA.*;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.*;

/** The DynAnyFactory initial reference and each DynAny sub-interface. */
public class DynAnyTest
{
    static ORB orb;
    static DynAnyFactory f;
    static TypeCode tl, ts;

    @BeforeClass
    public static void start() throws Exception
    {
        orb = TestSupport.init();
        f = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
        tl = orb.get_primitive_tc(TCKind.tk_long);
        ts = orb.get_primitive_tc(TCKind.tk_string);
    }

    @AfterClass
    public static void stop() { orb.destroy(); }

    static DynAny make(TypeCode t) throws Exception { return f.create_dyn_any_from_type_code(t); }

    static Any any(int v)
    {
        Any a = orb.create_any();
        a.insert_long(v);
        return a;
    }

    static void roundTrip(DynAny d) throws Exception { assertTrue(f.create_dyn_any(d.to_any()).equal(d)); }

    @Test
    public void basicEnumAndFixed() throws Exception
    {
        // A native type holds no value, so the factory refuses it.
        assertThrows(InconsistentTypeCode.class, () -> make(orb.create_native_tc("IDL:N:1.0", "N")));
        var d = make(orb.create_alias_tc("IDL:L:1.0", "L", tl));
        assertThrows(BAD_PARAM.class, () -> DynEnumHelper.narrow(d));
        // The alias resolves to long, so narrowing to DynEnum and reading a string both fail while
        // insert_long works.
        assertThrows(TypeMismatch.class, () -> d.get_string());
        d.insert_long(7);
        assertEquals(7, d.get_long());
        d.destroy();
        // After destroy, any further use raises OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, () -> d.to_any());
        var e = DynEnumHelper.narrow(make(orb.create_enum_tc("IDL:C:1.0", "C", new String[] { "R", "G" })));
        e.set_as_string("G");
        // G is the second enumerator, so its index is 1; with only two enumerators, 2 is out of
        // range.
        assertEquals(1, e.get_as_ulong());
        assertThrows(InvalidValue.class, () -> e.set_as_ulong(2));
        var x = DynFixedHelper.narrow(make(orb.create_fixed_tc((short) 5, (short) 2)));
        // fixed<5,2> keeps two fraction digits, so 12.345 is truncated to 12.34 and set_value
        // reports false; 1234 needs four integer digits where only three fit.
        assertFalse(x.set_value("12.345"));
        assertEquals("12.34", x.get_value());
        assertThrows(InvalidValue.class, () -> x.set_value("1234"));
    }

    @Test
    public void structExceptionAndUnion() throws Exception
    {
        var d = DynStructHelper.narrow(make(orb.create_struct_tc("IDL:S:1.0", "S",
            new StructMember[] { new StructMember("n", tl, null), new StructMember("s", ts, null) })));
        // next moves from member n to s, and the second next walks past the end, which leaves no
        // current component for insert_long.
        d.next();
        assertEquals("s", d.current_member_name());
        d.insert_string("x");
        assertFalse(d.next());
        assertThrows(InvalidValue.class, () -> d.insert_long(1));
        roundTrip(d);
        var m = d.get_members();
        // A changed member name no longer matches the struct type code.
        m[0].id = "bad";
        assertThrows(TypeMismatch.class, () -> d.set_members(m));
        roundTrip(DynStructHelper.narrow(make(orb.create_exception_tc("IDL:E:1.0", "E", new StructMember[0]))));
        Any o = orb.create_any();
        o.insert_octet((byte) 0);
        // A zero octet label marks c as the default member, and the discriminator starts at the
        // first label, which selects a.
        var u = DynUnionHelper.narrow(make(orb.create_union_tc("IDL:U:1.0", "U", tl, new UnionMember[] {
            new UnionMember("a", any(1), tl, null), new UnionMember("b", any(2), ts, null),
            new UnionMember("c", o, ts, null) })));
        assertEquals("a", u.member_name());
        u.set_discriminator(f.create_dyn_any(any(2)));
        assertEquals(TCKind.tk_string, u.member_kind());
        roundTrip(u);
        u.set_to_default_member();
        assertEquals("c", u.member_name());
        // A union that has a default member cannot be set to have no active member.
        assertThrows(TypeMismatch.class, () -> u.set_to_no_active_member());
    }

    @Test
    public void sequenceArrayAndValue() throws Exception
    {
        var s = DynSequenceHelper.narrow(make(orb.create_sequence_tc(2, tl)));
        s.set_length(2);
        s.seek(1);
        s.insert_long(9);
        assertEquals(9, s.get_elements()[1].extract_long());
        // The sequence is bounded at 2, so length 3 fails.
        assertThrows(InvalidValue.class, () -> s.set_length(3));
        roundTrip(s);
        var a = DynArrayHelper.narrow(make(orb.create_array_tc(3, tl)));
        // Two elements cannot fill a three-element array.
        assertThrows(InvalidValue.class, () -> a.set_elements(s.get_elements()));
        roundTrip(a);
        var v = DynValueHelper.narrow(make(orb.create_value_tc("IDL:V:1.0", "V", VM_NONE.value, null,
            new ValueMember[] { new ValueMember("n", "", "", "", tl, null, PUBLIC_MEMBER.value) })));
        // A new value DynAny is null and has no members until set_to_value, after which
        // insert_long fills n.
        assertThrows(InvalidValue.class, () -> v.get_members());
        roundTrip(v);
        v.set_to_value();
        v.insert_long(4);
        roundTrip(v);
        var b = DynValueBoxHelper.narrow(make(orb.create_value_box_tc("IDL:B:1.0", "B", tl)));
        b.set_boxed_value(any(3));
        assertEquals(3, b.get_boxed_value().extract_long());
    }
}
