package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import java.math.BigDecimal;
import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.OutputStream;

/** TypeCode factories and operations, Any insert/extract and TypeCode-driven values, DII lists. */
public class TypeCodeAnyTest
{
    static org.omg.CORBA.ORB orb = TestSupport.init();
    static TypeCode l = orb.get_primitive_tc(TCKind.tk_long), s = orb.create_string_tc(5);

    @AfterClass public static void down() { orb.destroy(); }

    @Test public void typeCodes() throws Exception
    {
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {new StructMember("a", s, null)});
        TypeCode st2 = orb.create_struct_tc("IDL:S:1.0", "", new StructMember[] {new StructMember("", s, null)});
        TypeCode q = orb.create_sequence_tc(0, orb.create_alias_tc("IDL:A:1.0", "A", st));
        TypeCode q2 = orb.create_sequence_tc(0, st2);
        assertTrue(q.equivalent(q2) && !q.equal(q2) && !st.equal(st2) && st.get_compact_typecode().equal(st2));
        TypeCode v = orb.create_value_tc("IDL:V:1.0", "V", VM_NONE.value, null, new ValueMember[] {
            new ValueMember("n", "", "", "", orb.create_recursive_tc("IDL:V:1.0"), null, PUBLIC_MEMBER.value)});
        assertSame(v, v.member_type(0));
        TypeCode r = orb.create_struct_tc("IDL:R:1.0", "R", new StructMember[] {
            new StructMember("r", orb.create_recursive_sequence_tc(0, 1), null)});
        assertSame(r, r.member_type(0).content_type());
        assertThrows(org.omg.CORBA.TypeCodePackage.BadKind.class, () -> s.id());
        assertThrows(org.omg.CORBA.TypeCodePackage.Bounds.class, () -> st.member_name(1));
        assertThrows(BAD_PARAM.class, () -> orb.get_primitive_tc(TCKind.tk_struct));
    }

    @Test public void anyValues() throws Exception
    {
        Any a = orb.create_any(), b = orb.create_any();
        a.insert_Streamable(new IntHolder(4));
        assertEquals(4, a.extract_long());
        assertThrows(BAD_OPERATION.class, a::extract_ulong);
        a.insert_fixed(new BigDecimal("-3.25"));
        assertEquals(new BigDecimal("-3.25"), a.extract_fixed());
        b.insert_any(a);
        assertTrue(a.equal(b.extract_any()));
        b.insert_Object(null);
        assertNull(b.extract_Object());
        Any one = orb.create_any(), def = orb.create_any();
        one.insert_long(1);
        def.insert_octet((byte) 0);
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", l, new UnionMember[] {
            new UnionMember("s", one, s, null), new UnionMember("d", def, l, null)});
        assertEquals(1, u.default_index());
        TypeCode t = orb.create_struct_tc("IDL:T:1.0", "T", new StructMember[] {
            new StructMember("u", u, null), new StructMember("q", orb.create_sequence_tc(0, l), null)});
        OutputStream o = a.create_output_stream();
        o.write_long(1);
        o.write_string("hi");
        o.write_ulong(1);
        o.write_long(5);
        a.read_value(o.create_input_stream(), t);
        b.read_value(a.create_input_stream(), t);
        assertTrue(a.equal(b));
    }

    @Test public void lists() throws Exception
    {
        NVList nv = orb.create_list(1);
        nv.add_item("a", ARG_IN.value);
        nv.add_value("b", null, ARG_OUT.value);
        nv.remove(0);
        assertEquals("b", nv.item(0).name());
        ExceptionList el = orb.create_exception_list();
        el.add(l);
        assertThrows(Bounds.class, () -> el.item(1));
        ContextList cl = orb.create_context_list();
        cl.add("c");
        assertEquals("c", cl.item(0));
    }
}
