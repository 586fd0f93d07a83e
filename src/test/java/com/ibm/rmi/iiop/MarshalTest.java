/*
 * Checks marshalling directly on streams from one shared ORB, which is destroyed after all tests.
 * Covers CDR layout and byte order, TypeCodes with recursion and comparison, valuetypes read
 * through a factory, Any contents, code set negotiation data, the buffer pool, the IOP Codec, and
 * DII lists. Streams are written and then read back through create_input_stream, so each check is
 * a round trip.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import java.math.BigDecimal;
import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.IOP.CodecPackage.*;

/** CDR streams, TypeCodes, Anys, values, code sets, buffer pool, codec and DII lists. */
public class MarshalTest
{
    static com.ibm.rmi.iiop.ORB orb = (com.ibm.rmi.iiop.ORB) TestSupport.init();
    /**
     * Shared TypeCodes: l is long and s is a string bounded to 5 characters.
     */
    static TypeCode l = orb.get_primitive_tc(TCKind.tk_long), s = orb.create_string_tc(5);

    @AfterClass public static void down() { orb.destroy(); }

    static CDROutputStream out() { return (CDROutputStream) orb.create_output_stream(); }

    public static class Val implements StreamableValue
    {
        /**
         * Starts at 7, so a successful read through the factory must yield 7.
         */
        int x = 7;
        public void _read(InputStream in) { x = in.read_long(); }
        public void _write(OutputStream out) { out.write_long(x); }
        public TypeCode _type() { return null; }
        public String[] _truncatable_ids() { return new String[] {"IDL:Val:1.0"}; }
    }

    @Test public void primitivesWideCharsAndByteOrder()
    {
        CDROutputStream o = out(), p = out();
        o.write_octet((byte) 1);
        o.write_double(4.5);
        o.write_string("\u00e9");
        o.write_fixed(new BigDecimal("-12.30"));
        o.write_wstring("h\u00e9");
        o.write_wchar('\u20ac');
        // Under CDR alignment: the octet plus 7 padding bytes (8), the double (8), the string as a
        // 4-byte length, one byte for the character and a null (6), the packed fixed digits (3),
        // padding to a 4-byte boundary (3), the wstring as a length and two 2-byte characters (8),
        // and the wchar as a length octet and 2 bytes (3), for 39.
        assertEquals(8 + 8 + 6 + 3 + 3 + 8 + 3, o.getSize());
        InputStream in = o.create_input_stream();
        in.read_octet();
        assertEquals(4.5, in.read_double(), 0);
        assertEquals("\u00e9", in.read_string());
        // The scale is not on the wire, so -12.30 comes back as its digits, -1230.
        assertEquals(new BigDecimal("-1230"), in.read_fixed());
        assertEquals("h\u00e9", in.read_wstring());
        assertEquals('\u20ac', in.read_wchar());
        p.setGIOPVersion(1, 1);
        p.write_wstring("h\u00e9");
        // Under GIOP 1.1 the wstring counts characters including a terminator: a 4-byte length
        // plus 3 two-byte characters gives 10.
        assertEquals(4 + 6, p.getSize());
        assertEquals("h\u00e9", p.create_input_stream().read_wstring());
        com.ibm.CORBA.iiop.CDRInputStream li =
            orb.newInputStream(new byte[] {1, 0, 0, 0, 0x78, 0x56, 0x34, 0x12}, 8);
        // Reads the leading byte-order flag, so the next long is read in the order that flag
        // gives.
        li.consumeEndian();
        assertEquals(0x12345678, li.read_long());
    }

    @Test public void typeCodesIndirectionAndTypeCodeMap() throws Exception
    {
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {new StructMember("kids",
            orb.create_alias_tc("IDL:Kids:1.0", "Kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0"))), null)});
        CDROutputStream o = out();
        o.write_TypeCode(node);
        // The recursive reference to Node is written as an indirection marker of four 0xff bytes.
        assertTrue(new String(o.toByteArray(), "ISO-8859-1").contains("\u00ff\u00ff\u00ff\u00ff"));
        TypeCode r = o.create_input_stream().read_TypeCode();
        assertTrue(r.equal(node));
        // The read-back TypeCode is a cycle: the sequence inside the alias points back to r
        // itself.
        assertSame(r, r.member_type(0).content_type().content_type());
        // A second read returns the same instance, so read TypeCodes are cached by the ORB.
        assertSame(r, o.create_input_stream().read_TypeCode());
        StructMember[] m = {new StructMember("a", s, null)};
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", m);
        // equivalent ignores empty ids and names, but two different ids are never equivalent.
        assertTrue(st.equivalent(orb.create_struct_tc("", "", m)) && !st.equivalent(orb.create_struct_tc("IDL:T:1.0", "S", m)));
        TypeCode st2 = orb.create_struct_tc("IDL:S:1.0", "", new StructMember[] {new StructMember("", s, null)});
        TypeCode q = orb.create_sequence_tc(0, orb.create_alias_tc("IDL:A:1.0", "A", st));
        TypeCode q2 = orb.create_sequence_tc(0, st2);
        // The alias and the empty names change equality but not equivalence; the compact form
        // drops the names of st, so it equals st2.
        assertTrue(q.equivalent(q2) && !q.equal(q2) && !st.equal(st2) && st.get_compact_typecode().equal(st2));
        TypeCode rs = orb.create_struct_tc("IDL:R:1.0", "R", new StructMember[] {
            new StructMember("r", orb.create_recursive_sequence_tc(0, 1), null)});
        assertSame(rs, rs.member_type(0).content_type());
        assertThrows(org.omg.CORBA.TypeCodePackage.BadKind.class, () -> s.id());
        assertThrows(org.omg.CORBA.TypeCodePackage.Bounds.class, () -> st.member_name(1));
        assertThrows(BAD_PARAM.class, () -> orb.get_primitive_tc(TCKind.tk_struct));
    }

    @Test public void valueTypesThroughFactories()
    {
        // The factory reads into a new Val, so a read only succeeds if this factory is found by
        // repository id.
        orb.register_value_factory("IDL:Val:1.0", is -> is.read_value(new Val()));
        Any a = orb.create_any();
        a.insert_Value(new Val(), orb.create_value_tc("IDL:Val:1.0", "Val", VM_NONE.value, null,
            new ValueMember[] {new ValueMember("x", "", "", "", orb.get_primitive_tc(TCKind.tk_long),
                                               null, PUBLIC_MEMBER.value)}));
        CDROutputStream o = out();
        o.write_any(a);
        // A null value is written too, and must read back as null.
        o.write_value(null);
        org.omg.CORBA_2_3.portable.InputStream in =
            (org.omg.CORBA_2_3.portable.InputStream) o.create_input_stream();
        assertEquals(7, ((Val) in.read_any().extract_Value()).x);
        assertNull(in.read_value());
    }

    @Test public void anyValues() throws Exception
    {
        Any a = orb.create_any(), b = orb.create_any();
        a.insert_Streamable(new IntHolder(4));
        assertEquals(4, a.extract_long());
        // The Streamable held an int, so the Any's type is long and extracting ulong fails.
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
        // The label of member d is an octet 0, which marks the default branch, so default_index is
        // 1.
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", l, new UnionMember[] {
            new UnionMember("s", one, s, null), new UnionMember("d", def, l, null)});
        assertEquals(1, u.default_index());
        TypeCode t = orb.create_struct_tc("IDL:T:1.0", "T", new StructMember[] {
            new StructMember("u", u, null), new StructMember("q", orb.create_sequence_tc(0, l), null)});
        // Writes a T by hand: discriminator 1 selects branch s, then the string, a sequence length
        // of 1 and the single element 5.
        OutputStream o = a.create_output_stream();
        o.write_long(1);
        o.write_string("hi");
        o.write_ulong(1);
        o.write_long(5);
        a.read_value(o.create_input_stream(), t);
        // b reads what a writes back, so equality shows a's contents survived the round trip.
        b.read_value(a.create_input_stream(), t);
        assertTrue(a.equal(b));
    }

    @Test public void codeSetsAndBufferPool()
    {
        // Uses its own ORB with UTF-16 for chars and 2048-byte fragments, destroyed at the end of
        // the test.
        com.ibm.rmi.iiop.ORB p = (com.ibm.rmi.iiop.ORB) TestSupport.init(
            "com.ibm.CORBA.ORBCharEncoding", "UTF16", "com.ibm.CORBA.FragmentSize", "2048");
        com.ibm.CORBA.iiop.CDROutputStream o = p.newOutputStream();
        o.write_string("\u00e9");
        p.getCodeSetComponentInfo().write(o);
        InputStream in = o.create_input_stream();
        assertEquals("\u00e9", in.read_string());
        int[] c = new int[8];
        in.read_ulong_array(c, 0, 8);
        // The code set component written above is read back as eight ulongs and compared word for
        // word.
        assertArrayEquals(new int[] {0x5010001, 2, 0x5010001, 0x10001, 0x10100, 2, 0x10109, 0x10100}, c);
        o.releaseBuffer();
        byte[] b = p.getBufferPool().get();
        // After releaseBuffer, the pool hands out buffers of the configured fragment size, 2048.
        assertEquals(2048, b.length);
        assertEquals(3, b[3]);
        p.destroy();
    }

    @Test public void codecRoundTripsAndErrors() throws Exception
    {
        CodecFactory f = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
        // CDR encapsulation version 1.2, the version that can carry a wstring.
        Encoding e = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
        Codec c = f.create_codec(e);
        Any a = orb.create_any();
        a.insert_wstring("w");
        assertTrue(a.equal(c.decode(c.encode(a))));
        assertTrue(a.equal(c.decode_value(c.encode_value(a), a.type())));
        // Decoding with the long TypeCode when a wstring was encoded gives TypeMismatch; an empty
        // byte array gives FormatMismatch.
        assertThrows(TypeMismatch.class, () -> c.decode_value(c.encode_value(a), l));
        assertThrows(FormatMismatch.class, () -> c.decode(new byte[0]));
        e.minor_version = 0;
        // Under version 1.0 a wstring cannot be encoded, so encode fails with
        // InvalidTypeForEncoding; version 1.3 is rejected as an unknown encoding.
        assertThrows(InvalidTypeForEncoding.class, () -> f.create_codec(e).encode(a));
        e.minor_version = 3;
        assertThrows(org.omg.IOP.CodecFactoryPackage.UnknownEncoding.class, () -> f.create_codec(e));
    }

    @Test public void dynamicInvocationLists() throws Exception
    {
        NVList nv = orb.create_list(1);
        nv.add_item("a", ARG_IN.value);
        nv.add_value("b", null, ARG_OUT.value);
        // Removing index 0 shifts b down to index 0.
        nv.remove(0);
        assertEquals("b", nv.item(0).name());
        ExceptionList el = orb.create_exception_list();
        el.add(l);
        // The list holds one TypeCode, so index 1 is out of bounds.
        assertThrows(Bounds.class, () -> el.item(1));
    }
}
