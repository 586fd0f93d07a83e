package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.*;

import com.ibm.rmi.TestSupport;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;

/** Request and IOR interceptors of two ORBs over loopback IIOP; the test is the ORB initializer. */
public class InterceptorTest extends LocalObject implements ORBInitializer
{
    static List<String> log = new Vector<>();
    static String raise, init = "org.omg.PortableInterceptor.ORBInitializerClass.com.ibm.rmi.pi.InterceptorTest";
    static org.omg.CORBA.Object forward;
    static int slot, duplicates;
    ORB server, client;
    ObjectImpl target, servant = new ObjectImpl() { public String[] _ids() { return new String[] { "IDL:X:1.0" }; } };

    public void post_init(ORBInitInfo info) { }

    /** Adds a proxy as each kind of interceptor, twice as IOR interceptor (DuplicateName). */
    public void pre_init(ORBInitInfo info)
    {
        java.lang.Object pi = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
            ClientRequestInterceptor.class, ServerRequestInterceptor.class, IORInterceptor.class }, (p, m, a) -> {
            if (a != null && a[0] instanceof IORInfo)
                ((IORInfo) a[0]).add_ior_component(new TaggedComponent(9, new byte[] { 5 }));
            else if (a != null)
                point(m.getName(), (RequestInfoImpl) a[0]);
            return "pi";
        });
        try {
            info.add_client_request_interceptor((ClientRequestInterceptor) pi);
            info.add_server_request_interceptor((ServerRequestInterceptor) pi);
            info.add_ior_interceptor((IORInterceptor) pi);
            slot = info.allocate_slot_id();
            info.add_ior_interceptor((IORInterceptor) pi);
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
            duplicates++;
        }
    }

    /** Logs the point and what it sees; the slot goes to the server in a context and back; raises at point raise. */
    static void point(String n, RequestInfoImpl ri) throws Exception
    {
        if (n.equals("send_request"))
            ri.add_request_service_context(new ServiceContext(7, ri.get_slot(slot).extract_string().getBytes()), false);
        if (n.equals("send_reply"))
            ri.add_reply_service_context(ri.get_request_service_context(7), false);
        log.add(n + " " + (n.equals("receive_reply") ? new String(ri.get_reply_service_context(7).context_data)
            : n.equals("receive_request") ? ri.object_id().length
            : n.equals("receive_exception") ? ri.received_exception_id()
            : n.equals("send_exception") ? ri.sending_exception().create_input_stream().read_string() : ri.reply_status()));
        if (n.equals(raise)) {
            raise = "";
            throw forward != null ? new ForwardRequest(forward) : new NO_PERMISSION(7, CompletionStatus.COMPLETED_NO);
        }
    }

    @Before
    public void start() throws Exception
    {
        log.clear();
        duplicates = 0;
        server = TestSupport.init(init, "", "com.ibm.CORBA.ListenerPort", "0");
        client = TestSupport.init(init, "");
        server.connect(servant);
        forward = target = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
        Any any = client.create_any();
        any.insert_string("slot");
        ((org.omg.PortableInterceptor.Current) client.resolve_initial_references("PICurrent")).set_slot(slot, any);
    }

    @After
    public void stop()
    {
        server.shutdown(true);
        client.shutdown(true);
    }

    void call(String point) throws Exception
    {
        raise = point;
        try {
            target._invoke(target._request("_non_existent", true));
        } catch (RemarshalException e) {
            call("");
        }
    }

    @Test
    public void clientAndServerPoints() throws Exception
    {
        call("");
        assertEquals("[send_request -1, receive_request_service_contexts -1, receive_request 16, send_reply 0, receive_reply slot]", "" + log);
        assertNull(target._invoke(target._request("_non_existent", false)));
        assertTrue(log.contains("receive_other 0"));
    }

    @Test
    public void forwardAndSystemExceptions() throws Exception
    {
        call("receive_request");
        assertTrue(log.contains("send_other 3") && log.contains("receive_other 3"));
        forward = null;
        for (String point : new String[] { "receive_request", "send_reply", "send_request" })
            try { call(point); fail(); } catch (NO_PERMISSION e) { assertEquals(7, e.minor); }
        String id = " IDL:omg.org/CORBA/NO_PERMISSION:1.0";
        assertTrue(log.contains("send_exception" + id) && log.contains("receive_exception" + id));
    }

    @Test
    public void iorComponents()
    {
        assertArrayEquals(new byte[] { 5 }, ((com.ibm.rmi.corba.ORB) client).objectToIOR(target).getProfile().getComponentData(9));
    }

    @Test
    public void noLocalInterceptorsAndDuplicateName()
    {
        assertFalse(servant._is_local());
        ORB local = TestSupport.init(init, "", "com.ibm.CORBA.NoLocalInterceptors", "true");
        local.connect(servant);
        assertTrue(servant._is_local() && duplicates == 3);
        local.shutdown(true);
    }
}
