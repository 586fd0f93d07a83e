package com.ibm.rmi.corba.DynamicAny;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.DynamicAny.*;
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

    /** create_dyn_any of d's Any gives an equal DynAny whose Any equals d's. */
    static void roundTrip(DynAny d) throws Exception
    {
        Any a = d.to_any();
        DynAny e = f.create_dyn_any(a);
        assertTrue(e.equal(d));
        assertTrue(e.to_any().equal(a));
    }

    @Test
    public void basicAndErrors() throws Exception
    {
        try { make(orb.create_native_tc("IDL:N:1.0", "N")); fail(); } catch (InconsistentTypeCode e) { }
        DynAny d = make(orb.create_alias_tc("IDL:L:1.0", "L", tl));
        try { DynEnumHelper.narrow(d); fail(); } catch (BAD_PARAM e) { }
        try { d.get_string(); fail(); } catch (TypeMismatch e) { }
        d.insert_long(7);
        assertEquals(7, d.get_long());
        roundTrip(d);
        d.destroy();
        try { d.to_any(); fail(); } catch (OBJECT_NOT_EXIST e) { }
    }

    @Test
    public void struct() throws Exception
    {
        DynStruct d = DynStructHelper.narrow(make(orb.create_struct_tc("IDL:S:1.0", "S",
            new StructMember[] { new StructMember("n", tl, null), new StructMember("s", ts, null) })));
        d.insert_long(5);
        assertTrue(d.next());
        assertEquals("s", d.current_member_name());
        d.insert_string("x");
        assertFalse(d.next());
        try { d.insert_long(1); fail(); } catch (InvalidValue e) { }
        NameValuePair[] m = d.get_members();
        assertEquals("x", m[1].value.extract_string());
        roundTrip(d);
        m[0].id = "bad";
        try { d.set_members(m); fail(); } catch (TypeMismatch e) { }
        DynStructHelper.narrow(make(orb.create_exception_tc("IDL:E:1.0", "E", new StructMember[0])));
    }

    @Test
    public void enumeration() throws Exception
    {
        DynEnum d = DynEnumHelper.narrow(make(orb.create_enum_tc("IDL:C:1.0", "C", new String[] { "R", "G" })));
        assertEquals("R", d.get_as_string());
        d.set_as_string("G");
        assertEquals(1, d.get_as_ulong());
        try { d.set_as_ulong(2); fail(); } catch (InvalidValue e) { }
        roundTrip(d);
    }

    @Test
    public void union() throws Exception
    {
        Any[] l = { orb.create_any(), orb.create_any(), orb.create_any() };
        l[0].insert_long(1);
        l[1].insert_long(2);
        l[2].insert_octet((byte) 0);
        DynUnion d = DynUnionHelper.narrow(make(orb.create_union_tc("IDL:U:1.0", "U", tl, new UnionMember[] {
            new UnionMember("a", l[0], tl, null), new UnionMember("b", l[1], ts, null),
            new UnionMember("c", l[2], ts, null) })));
        assertEquals("a", d.member_name());
        DynAny disc = make(tl);
        disc.insert_long(2);
        d.set_discriminator(disc);
        assertEquals(TCKind.tk_string, d.member_kind());
        d.member().insert_string("y");
        roundTrip(d);
        d.set_to_default_member();
        assertEquals("c", d.member_name());
        try { d.set_to_no_active_member(); fail(); } catch (TypeMismatch e) { }
        roundTrip(d);
    }

    @Test
    public void sequenceAndArray() throws Exception
    {
        DynSequence s = DynSequenceHelper.narrow(make(orb.create_sequence_tc(2, tl)));
        s.set_length(2);
        s.seek(1);
        s.insert_long(9);
        assertEquals(9, s.get_elements()[1].extract_long());
        try { s.set_length(3); fail(); } catch (InvalidValue e) { }
        roundTrip(s);
        DynArray a = DynArrayHelper.narrow(make(orb.create_array_tc(3, tl)));
        assertEquals(3, a.component_count());
        try { a.set_elements(s.get_elements()); fail(); } catch (InvalidValue e) { }
        roundTrip(a);
    }

    @Test
    public void fixed() throws Exception
    {
        DynFixed d = DynFixedHelper.narrow(make(orb.create_fixed_tc((short) 5, (short) 2)));
        assertFalse(d.set_value("12.345"));
        assertEquals("12.34", d.get_value());
        try { d.set_value("1234"); fail(); } catch (InvalidValue e) { }
        roundTrip(d);
    }

    @Test
    public void valueAndBox() throws Exception
    {
        DynValue v = DynValueHelper.narrow(make(orb.create_value_tc("IDL:V:1.0", "V", VM_NONE.value, null,
            new ValueMember[] { new ValueMember("n", "", "", "", tl, null, PUBLIC_MEMBER.value) })));
        assertTrue(v.is_null());
        roundTrip(v);
        try { v.get_members(); fail(); } catch (InvalidValue e) { }
        v.set_to_value();
        v.insert_long(4);
        assertEquals("n", v.current_member_name());
        roundTrip(v);
        DynValueBox b = DynValueBoxHelper.narrow(make(orb.create_value_box_tc("IDL:B:1.0", "B", tl)));
        Any a = orb.create_any();
        a.insert_long(3);
        b.set_boxed_value(a);
        assertEquals(3, b.get_boxed_value().extract_long());
        roundTrip(b);
    }
}
