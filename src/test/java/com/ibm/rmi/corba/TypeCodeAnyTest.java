package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import java.math.BigDecimal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.OutputStream;

/** TypeCode factories and operations, Any insert/extract and TypeCode-driven values, DII lists. */
public class TypeCodeAnyTest
{
    static org.omg.CORBA.ORB orb;

    @BeforeClass public static void up() { orb = TestSupport.init(); }
    @AfterClass public static void down() { orb.destroy(); }

    static TypeCode tc(TCKind k) { return orb.get_primitive_tc(k); }

    @Test public void typeCodes() throws Exception
    {
        TypeCode l = tc(TCKind.tk_long), s = orb.create_string_tc(5);
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("a", l, null), new StructMember("b", s, null)});
        assertEquals("S", st.name());
        assertSame(s, st.member_type(1));
        TypeCode al = orb.create_alias_tc("IDL:A:1.0", "A", st);
        assertTrue(al.equivalent(st) && !al.equal(st));
        TypeCode st2 = orb.create_struct_tc("IDL:S:1.0", "", new StructMember[] {
            new StructMember("", l, null), new StructMember("", s, null)});
        assertTrue(st.equivalent(st2) && !st.equal(st2) && st.get_compact_typecode().equal(st2));
        Any lab = orb.create_any(), def = orb.create_any();
        lab.insert_long(3);
        def.insert_octet((byte) 0);
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", l, new UnionMember[] {
            new UnionMember("x", lab, s, null), new UnionMember("y", def, l, null)});
        assertEquals(1, u.default_index());
        assertSame(l, u.discriminator_type());
        TypeCode v = orb.create_value_tc("IDL:V:1.0", "V", VM_NONE.value, null, new ValueMember[] {
            new ValueMember("n", "", "", "", orb.create_recursive_tc("IDL:V:1.0"), null, PUBLIC_MEMBER.value)});
        assertSame(v, v.member_type(0));
        assertEquals(TCKind.tk_null, v.concrete_base_type().kind());
        TypeCode rs = orb.create_struct_tc("IDL:R:1.0", "R", new StructMember[] {
            new StructMember("r", orb.create_recursive_sequence_tc(0, 1), null)});
        assertSame(rs, rs.member_type(0).content_type());
        TypeCode f = orb.create_fixed_tc((short) 5, (short) 2);
        assertEquals(5, f.fixed_digits());
        assertEquals("p", orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"p"}).member_name(0));
        assertSame(s, orb.create_value_box_tc("IDL:X:1.0", "X", s).content_type());
        assertEquals("N", orb.create_native_tc("IDL:N:1.0", "N").name());
        try {
            s.id();
            fail();
        } catch (BadKind e) { }
        try {
            st.member_name(2);
            fail();
        } catch (org.omg.CORBA.TypeCodePackage.Bounds e) { }
        try {
            tc(TCKind.tk_struct);
            fail();
        } catch (BAD_PARAM e) { }
    }

    @Test public void anyInsertExtract()
    {
        Any a = orb.create_any();
        a.insert_ulonglong(7L);
        assertEquals(7L, a.extract_ulonglong());
        try {
            a.extract_long();
            fail();
        } catch (BAD_OPERATION e) { }
        a.insert_Streamable(new IntHolder(4));
        assertEquals(4, a.extract_long());
        a.insert_wchar('\u20ac');
        assertEquals('\u20ac', a.extract_wchar());
        a.insert_fixed(new BigDecimal("-3.25"));
        assertEquals(new BigDecimal("-3.25"), a.extract_fixed());
        Any in = orb.create_any();
        in.insert_any(a);
        assertTrue(a.equal(in.extract_any()));
        in.insert_Object(null);
        assertNull(in.extract_Object());
        TypeCode l = tc(TCKind.tk_long), str = tc(TCKind.tk_string);
        Any lab = orb.create_any();
        lab.insert_long(1);
        TypeCode u = orb.create_union_tc("IDL:U2:1.0", "U2", l, new UnionMember[] {
            new UnionMember("s", lab, str, null)});
        TypeCode st = orb.create_struct_tc("IDL:T:1.0", "T", new StructMember[] {
            new StructMember("u", u, null), new StructMember("q", orb.create_sequence_tc(0, l), null)});
        OutputStream o = a.create_output_stream();
        o.write_long(1);
        o.write_string("hi");
        o.write_ulong(2);
        o.write_long(4);
        o.write_long(5);
        Any sa = orb.create_any();
        sa.read_value(o.create_input_stream(), st);
        Any c = orb.create_any();
        c.read_value(sa.create_input_stream(), st);
        assertTrue(sa.equal(c));
        assertEquals(((com.ibm.CORBA.iiop.CDROutputStream) o).getSize(),
                     ((com.ibm.CORBA.iiop.CDRInputStream) c.create_input_stream()).remaining());
    }

    @Test public void lists() throws Exception
    {
        NVList nv = orb.create_list(2);
        nv.add_item("a", ARG_IN.value);
        nv.add_value("b", orb.create_any(), ARG_OUT.value);
        assertEquals("b", nv.item(1).name());
        nv.remove(0);
        assertEquals(ARG_OUT.value, nv.item(0).flags());
        assertEquals("n", orb.create_named_value("n", null, 0).name());
        ExceptionList el = orb.create_exception_list();
        el.add(tc(TCKind.tk_long));
        ContextList cl = orb.create_context_list();
        cl.add("ctx");
        assertEquals("ctx", cl.item(0));
        assertNull(orb.create_environment().exception());
        try {
            el.item(1);
            fail();
        } catch (Bounds e) { }
    }
}
