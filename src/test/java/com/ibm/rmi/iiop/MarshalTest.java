package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import java.math.BigDecimal;
import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.IOP.CodecPackage.*;

/** CDR streams, TypeCode indirection, values, contexts, code sets, buffer pool and codec. */
public class MarshalTest
{
    static com.ibm.rmi.iiop.ORB orb;

    @BeforeClass public static void up() { orb = (com.ibm.rmi.iiop.ORB) TestSupport.init(); }
    @AfterClass public static void down() { orb.destroy(); }

    static CDROutputStream out() { return (CDROutputStream) orb.create_output_stream(); }

    public static class Val implements StreamableValue
    {
        int x = 7;
        public void _read(InputStream in) { x = in.read_long(); }
        public void _write(OutputStream out) { out.write_long(x); }
        public TypeCode _type() { return null; }
        public String[] _truncatable_ids() { return new String[] {"IDL:Val:1.0"}; }
    }

    @Test public void primitivesAlignmentAndByteOrder()
    {
        CDROutputStream o = out();
        o.write_octet((byte) 1);
        o.write_double(4.5);
        o.write_string("\u00e9");
        o.write_fixed(new BigDecimal("-12.30"));
        assertEquals(8 + 8 + 6 + 3, o.getSize());
        InputStream in = o.create_input_stream();
        in.read_octet();
        assertEquals(4.5, in.read_double(), 0);
        assertEquals("\u00e9", in.read_string());
        assertEquals(new BigDecimal("-1230"), in.read_fixed());
        com.ibm.CORBA.iiop.CDRInputStream li =
            orb.newInputStream(new byte[] {1, 0, 0, 0, 0x78, 0x56, 0x34, 0x12}, 8);
        li.consumeEndian();
        assertEquals(0x12345678, li.read_long());
    }

    @Test public void wideCharsByGiopVersion()
    {
        CDROutputStream o = out(), p = out();
        o.setGIOPVersion(1, 1);
        o.write_wstring("h\u00e9");
        p.write_wstring("h\u00e9");
        p.write_wchar('\u20ac');
        assertEquals(4 + 6, o.getSize());
        assertEquals(4 + 4 + 3, p.getSize());
        assertEquals("h\u00e9", o.create_input_stream().read_wstring());
        InputStream in = p.create_input_stream();
        assertEquals("h\u00e9", in.read_wstring());
        assertEquals('\u20ac', in.read_wchar());
    }

    @Test public void recursiveTypeCodeIndirectionAndTypeCodeMap() throws Exception
    {
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {new StructMember(
            "kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0")), null)});
        CDROutputStream o = out();
        o.write_TypeCode(node);
        assertTrue(new String(o.toByteArray(), "ISO-8859-1").contains("\u00ff\u00ff\u00ff\u00ff"));
        TypeCode r = o.create_input_stream().read_TypeCode();
        assertTrue(r.equal(node));
        assertSame(r, r.member_type(0).content_type());
        assertSame(r, o.create_input_stream().read_TypeCode());
    }

    @Test public void valueTypesThroughFactories()
    {
        orb.register_value_factory("IDL:Val:1.0", is -> is.read_value(new Val()));
        Any a = orb.create_any();
        a.insert_Value(new Val(), orb.create_value_tc("IDL:Val:1.0", "Val", VM_NONE.value, null,
            new ValueMember[] {new ValueMember("x", "", "", "", orb.get_primitive_tc(TCKind.tk_long),
                                               null, PUBLIC_MEMBER.value)}));
        CDROutputStream o = out();
        o.write_any(a);
        o.write_value(null);
        org.omg.CORBA_2_3.portable.InputStream in =
            (org.omg.CORBA_2_3.portable.InputStream) o.create_input_stream();
        assertEquals(7, ((Val) in.read_any().extract_Value()).x);
        assertNull(in.read_value());
    }

    @Test public void contextsAndCodeSetComponent()
    {
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0x13, 0x10, 0, 5}, orb.getPartnerServiceCtx().getData());
        assertArrayEquals(new byte[] {0, 2}, orb.getStreamFormatVersionCtx().getData());
        CDROutputStream o = out();
        orb.getCodeSetComponentInfo().write(o);
        int[] c = new int[8];
        o.create_input_stream().read_ulong_array(c, 0, 8);
        assertArrayEquals(new int[] {0x10001, 2, 0x5010001, 0x10001, 0x10100, 2, 0x10109, 0x10100}, c);
    }

    @Test public void charEncodingAndBufferPool()
    {
        com.ibm.rmi.iiop.ORB p = (com.ibm.rmi.iiop.ORB) TestSupport.init(
            "com.ibm.CORBA.ORBCharEncoding", "UTF16", "com.ibm.CORBA.FragmentSize", "2048");
        com.ibm.CORBA.iiop.CDROutputStream o = p.newOutputStream();
        o.write_string("\u00e9");
        assertEquals(4 + 3, o.getSize());
        o.releaseBuffer();
        byte[] b = p.getBufferPool().get();
        assertEquals(2048, b.length);
        assertEquals(3, b[3]);
        p.destroy();
    }

    @Test public void codecRoundTripsAndErrors() throws Exception
    {
        CodecFactory f = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
        Encoding e = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
        Codec c = f.create_codec(e);
        Any a = orb.create_any();
        a.insert_wstring("w");
        assertTrue(a.equal(c.decode(c.encode(a))));
        assertTrue(a.equal(c.decode_value(c.encode_value(a), a.type())));
        assertThrows(TypeMismatch.class,
            () -> c.decode_value(c.encode_value(a), orb.get_primitive_tc(TCKind.tk_double)));
        assertThrows(FormatMismatch.class, () -> c.decode(new byte[0]));
        e.minor_version = 0;
        assertThrows(InvalidTypeForEncoding.class, () -> f.create_codec(e).encode(a));
        e.minor_version = 3;
        assertThrows(org.omg.IOP.CodecFactoryPackage.UnknownEncoding.class, () -> f.create_codec(e));
    }
}
