/*
 * Checks the code base servant of a server ORB by calling it from a separate client ORB through a
 * stringified IOR. The static block runs at class load, before start creates either ORB, so the
 * servant reports URL as its codebase. Base and Sub give the servant a known hierarchy for the
 * bases, implementations and meta queries, and ior selects the servant IOR for a given partner
 * major.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import com.ibm.rmi.util.PartnerVersion;
import java.io.*;
import javax.rmi.CORBA.Util;
import org.junit.*;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.*;

/** The code base servant, called over IIOP by a client ORB. */
public class CodeBaseTest
{
    private static final String URL = "http://127.0.0.1/cb/";
    static { System.setProperty("java.rmi.server.codebase", URL); }

    public static class Base implements Serializable { int a; }

    public static class Sub extends Base
    {
        public String s;
        transient int t;
        double d;

        /**
         * The private writeObject is what makes meta report Sub as custom, while Base, which has
         * none, is not.
         */
        private void writeObject(ObjectOutputStream o) throws IOException { o.defaultWriteObject(); }
    }

    private static final String SUB = Util.createValueHandler().getRMIRepositoryID(Sub.class),
        BASE = Util.createValueHandler().getRMIRepositoryID(Base.class);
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

    /**
     * The major is shifted into the upper 16 bits of the second argument, so 4880 becomes
     * 319815680 and the lower 16 bits stay zero.
     */
    private static String ior(int major)
    {
        return ((com.ibm.rmi.iiop.ORB) server).getServantIOR(new PartnerVersion((short) 0, major << 16)).stringify();
    }

    @Test
    public void oneIORPerPartnerGroup()
    {
        // 4880 and 5000 share one IOR, and 256 and 4879 share another; the third check puts the
        // dividing line between 4879 and 4880.
        assertEquals(ior(4880), ior(5000));
        assertEquals(ior(256), ior(4879));
        assertNotEquals(ior(4880), ior(4879));
    }

    @Test
    public void basesImplementationsIr()
    {
        assertArrayEquals(new String[] { BASE }, cb.bases(SUB));
        assertEquals(0, cb.bases(BASE).length);
        assertEquals(URL, cb.implementationx(BASE));
        // An unknown repository ID gives an empty string here, not an error, unlike meta, which
        // raises BAD_PARAM for the same ID.
        assertArrayEquals(new String[] { URL, "" }, cb.implementations(new String[] { SUB, "RMI:no.Such:0" }));
        assertNull(cb.get_ir());
    }

    @Test
    public void meta()
    {
        FullValueDescription d = cb.meta(SUB), b = cb.metas(new String[] { BASE })[0];
        // Base has no serializable superclass, so its base_value is empty and the expected text
        // ends with a space.
        assertEquals("Sub " + SUB + " true " + BASE + " false ",
                     d.name + " " + d.id + " " + d.is_custom + " " + d.base_value + " " + b.is_custom + " " + b.base_value);
        assertEquals(TCKind.tk_value, d.type.kind());
        assertEquals(2, d.members.length);
        // The transient t is left out, and the primitive d is listed before the String s although
        // s is declared first.
        assertEquals("d s a", d.members[0].name + " " + d.members[1].name + " " + b.members[0].name);
        assertArrayEquals(new TCKind[] { TCKind.tk_double, TCKind.tk_value_box, TCKind.tk_long },
                          new TCKind[] { d.members[0].type.kind(), d.members[1].type.kind(), b.members[0].type.kind() });
        assertThrows(BAD_PARAM.class, () -> cb.meta("RMI:no.Such:0"));
    }
}
