package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import com.ibm.rmi.util.PartnerVersion;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBase;
import org.omg.SendingContext.CodeBaseHelper;

/** The code base servant, called over IIOP by a client ORB. */
public class CodeBaseTest
{
    static { System.setProperty("java.rmi.server.codebase", "http://127.0.0.1/cb/"); }

    public static class Base implements Serializable { int a; }

    public static class Sub extends Base
    {
        public String s;
        transient int t;
        static int u;
        double d;

        private void writeObject(ObjectOutputStream o) throws IOException { o.defaultWriteObject(); }
    }

    private static final ValueHandler VH = Util.createValueHandler();
    private static final String SUB = VH.getRMIRepositoryID(Sub.class), BASE = VH.getRMIRepositoryID(Base.class);
    private static final String URL = "http://127.0.0.1/cb/";
    private static org.omg.CORBA.ORB server, client;
    private static CodeBase cb;

    @BeforeClass
    public static void start()
    {
        server = TestSupport.init("com.ibm.CORBA.ListenerPort", "0");
        client = TestSupport.init();
        cb = CodeBaseHelper.narrow(client.string_to_object(ior(4880)));
    }

    @AfterClass
    public static void stop()
    {
        client.shutdown(true);
        server.shutdown(true);
    }

    private static String ior(int major)
    {
        PartnerVersion pv = new PartnerVersion((short) 0, major << 16);
        return ((com.ibm.rmi.iiop.ORB) server).getServantIOR(pv).stringify();
    }

    @Test
    public void oneIORPerPartnerGroup()
    {
        assertEquals(ior(4880), ior(5000));
        assertEquals(ior(256), ior(4879));
        assertNotEquals(ior(4880), ior(4879));
    }

    @Test
    public void bases()
    {
        assertArrayEquals(new String[] { BASE }, cb.bases(SUB));
        assertEquals(0, cb.bases(BASE).length);
    }

    @Test
    public void implementation()
    {
        assertEquals(URL, cb.implementation(SUB));
        assertEquals(URL, cb.implementationx(BASE));
        assertArrayEquals(new String[] { URL, "" }, cb.implementations(new String[] { SUB, "RMI:no.Such:0" }));
    }

    @Test
    public void meta()
    {
        FullValueDescription d = cb.meta(SUB);
        assertEquals("Sub", d.name);
        assertEquals(SUB, d.id);
        assertTrue(d.is_custom);
        assertEquals(BASE, d.base_value);
        assertEquals(TCKind.tk_value, d.type.kind());
        assertEquals(2, d.members.length);
        assertEquals("d", d.members[0].name);
        assertEquals(TCKind.tk_double, d.members[0].type.kind());
        assertEquals("s", d.members[1].name);
        assertEquals(TCKind.tk_value_box, d.members[1].type.kind());
        FullValueDescription[] ds = cb.metas(new String[] { BASE });
        assertFalse(ds[0].is_custom);
        assertEquals("", ds[0].base_value);
        assertEquals(TCKind.tk_long, ds[0].members[0].type.kind());
    }

    @Test(expected = BAD_PARAM.class)
    public void metaOfUnknownClass()
    {
        cb.meta("RMI:no.Such:0");
    }

    @Test
    public void getIrIsNil()
    {
        assertNull(cb.get_ir());
    }
}
