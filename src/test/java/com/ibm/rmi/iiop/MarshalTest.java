package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import java.math.BigDecimal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.IOP.*;

/** CDR streams, TypeCode indirection, values, contexts, code sets, buffer pool and codec. */
public class MarshalTest
{
    static com.ibm.rmi.iiop.ORB orb;

    @BeforeClass public static void up() { orb = (com.ibm.rmi.iiop.ORB) TestSupport.init(); }
    @AfterClass public static void down() { ((com.ibm.CORBA.iiop.ORB) orb).shutdown(true); }

    static CDROutputStream out(org.omg.CORBA.ORB o) { return (CDROutputStream) o.create_output_stream(); }

    /** An IDL valuetype with one long. */
    public static class Val implements StreamableValue
    {
        int x;
        public void _read(InputStream in) { x = in.read_long(); }
        public void _write(OutputStream out) { out.write_long(x); }
        public TypeCode _type() { return null; }
        public String[] _truncatable_ids() { return new String[] {"IDL:Val:1.0"}; }
    }

    @Test public void primitivesAlignmentAndByteOrder()
    {
        CDROutputStream o = out(orb);
        o.write_octet((byte) 1);
        o.write_long(2);
        o.write_double(4.5);
        o.write_string("abc");
        o.write_fixed(new BigDecimal("-12.30"));
        assertEquals(27, o.getSize());
        assertEquals(2, o.toByteArray()[7]);
        InputStream in = o.create_input_stream();
        assertEquals(1, in.read_octet());
        assertEquals(2, in.read_long());
        assertEquals(4.5, in.read_double(), 0);
        assertEquals("abc", in.read_string());
        assertEquals(new BigDecimal("-1230"), in.read_fixed());
        byte[] le = {1, 0, 0, 0, 0x78, 0x56, 0x34, 0x12, 2, 0, 0, 0, 'h', 0};
        com.ibm.CORBA.iiop.CDRInputStream li = orb.newInputStream(le, le.length);
        li.consumeEndian();
        assertEquals(0x12345678, li.read_long());
        assertEquals("h", li.read_string());
    }

    @Test public void wideCharsByGiopVersion()
    {
        CDROutputStream o = out(orb);
        o.setGIOPVersion(1, 1);
        o.write_wstring("h\u00e9");
        assertEquals(4 + 6, o.getSize());
        assertEquals("h\u00e9", o.create_input_stream().read_wstring());
        o = out(orb);
        o.write_wstring("h\u00e9");
        o.write_wchar('\u20ac');
        assertEquals(4 + 4 + 3, o.getSize());
        InputStream in = o.create_input_stream();
        assertEquals("h\u00e9", in.read_wstring());
        assertEquals('\u20ac', in.read_wchar());
    }

    @Test public void charEncodingProperty()
    {
        assertEquals(0x05010001, CodeSetMapping.mapFromJavaEncoding("UTF-8"));
        assertEquals(0, CodeSetMapping.mapFromJavaEncoding("nonesuch"));
        CDROutputStream o = out(orb);
        o.write_string("\u00e9");
        assertEquals(4 + 2, o.getSize());
        org.omg.CORBA.ORB u = TestSupport.init("com.ibm.CORBA.ORBCharEncoding", "UTF16");
        try {
            assertEquals(0x05010001, ((com.ibm.rmi.iiop.ORB) u).getCharEncoding());
            o = out(u);
            o.write_string("\u00e9");
            assertEquals(4 + 3, o.getSize());
        } finally {
            u.destroy();
        }
    }

    @Test public void recursiveTypeCodeIndirectionAndTypeCodeMap() throws Exception
    {
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {
            new StructMember("v", orb.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("kids", orb.create_sequence_tc(0,
                orb.create_recursive_tc("IDL:Node:1.0")), null)});
        CDROutputStream o = out(orb);
        o.write_TypeCode(node);
        assertTrue(new String(o.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1)
                   .contains("\u00ff\u00ff\u00ff\u00ff"));
        TypeCode r = o.create_input_stream().read_TypeCode();
        assertTrue(r.equal(node));
        assertSame(r, r.member_type(1).content_type());
        assertSame(r, o.create_input_stream().read_TypeCode());
        assertSame(r, orb.getTypeCode("IDL:Node:1.0"));
    }

    @Test public void valueTypesThroughFactories()
    {
        orb.register_value_factory("IDL:Val:1.0", is -> is.read_value(new Val()));
        Val v = new Val();
        v.x = 7;
        CDROutputStream o = out(orb);
        o.write_value(v);
        o.write_value(null);
        org.omg.CORBA_2_3.portable.InputStream in =
            (org.omg.CORBA_2_3.portable.InputStream) o.create_input_stream();
        assertEquals(7, ((Val) in.read_value()).x);
        assertNull(in.read_value());
        Any a = orb.create_any();
        a.insert_Value(v, orb.create_value_tc("IDL:Val:1.0", "Val", VM_NONE.value, null,
            new ValueMember[] {new ValueMember("x", "", "", "", orb.get_primitive_tc(TCKind.tk_long),
                                               null, PUBLIC_MEMBER.value)}));
        o = out(orb);
        o.write_any(a);
        assertEquals(7, ((Val) o.create_input_stream().read_any().extract_Value()).x);
    }

    @Test public void contextsAndCodeSetComponent()
    {
        assertEquals(1229081874, orb.getPartnerServiceCtx().getId());
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0x13, 0x10, 0, 5}, orb.getPartnerServiceCtx().getData());
        assertEquals(17, orb.getStreamFormatVersionCtx().getId());
        assertArrayEquals(new byte[] {0, 2}, orb.getStreamFormatVersionCtx().getData());
        CDROutputStream o = out(orb);
        orb.getCodeSetComponentInfo().write(o);
        InputStream in = o.create_input_stream();
        assertEquals(0x00010001, in.read_ulong());
        in.read_ulong_array(new int[in.read_ulong()], 0, 2);
        assertEquals(0x00010100, in.read_ulong());
    }

    @Test public void bufferPoolForFragmentSize()
    {
        assertNull(orb.getBufferPool());
        org.omg.CORBA.ORB p = TestSupport.init("com.ibm.CORBA.FragmentSize", "2048",
                                               "com.ibm.CORBA.MaxBufferPoolSize", "3");
        try {
            BufferPool pool = ((com.ibm.rmi.iiop.ORB) p).getBufferPool();
            assertEquals(2048, pool.getBufferSize());
            assertEquals(3, pool.getMax());
            com.ibm.CORBA.iiop.CDROutputStream o = ((com.ibm.rmi.iiop.ORB) p).newOutputStream();
            o.write_long(5);
            o.releaseBuffer();
            assertEquals(1, pool.available());
        } finally {
            p.destroy();
        }
    }

    @Test public void codecRoundTripsAndErrors() throws Exception
    {
        CodecFactory f = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
        Codec c = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        Any a = orb.create_any();
        a.insert_wstring("w");
        assertTrue(a.equal(c.decode(c.encode(a))));
        assertTrue(a.equal(c.decode_value(c.encode_value(a), a.type())));
        try {
            c.decode_value(c.encode_value(a), orb.get_primitive_tc(TCKind.tk_double));
            fail();
        } catch (org.omg.IOP.CodecPackage.TypeMismatch e) { }
        try {
            c.decode(new byte[0]);
            fail();
        } catch (org.omg.IOP.CodecPackage.FormatMismatch e) { }
        try {
            f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3));
            fail();
        } catch (org.omg.IOP.CodecFactoryPackage.UnknownEncoding e) { }
        try {
            f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0)).encode(a);
            fail();
        } catch (org.omg.IOP.CodecPackage.InvalidTypeForEncoding e) { }
    }
}
