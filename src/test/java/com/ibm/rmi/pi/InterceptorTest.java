/*
 * Drives the portable interceptor points through requests on a connected object and logs what each
 * point sees. The class is the ORB initializer named by init, and pre_init registers one dynamic
 * proxy as client, server and IOR interceptor and allocates the PICurrent slot. Each request point
 * goes to point, which carries the slot's string out in service context 7 and back in the reply,
 * and throws once at the point named by raise. Static fields carry this state between ORB setup,
 * the interceptor calls and the assertions.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import java.util.*;

import com.ibm.rmi.TestSupport;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.*;

/** The test class is the ORB initializer of its interceptors. */
public class InterceptorTest extends LocalObject implements ORBInitializer
{
    /**
     * All calls in the test share this log, so later checks look for entries with contains instead
     * of comparing the whole log.
     */
    static Vector log = new Vector();
    static String raise, init = "org.omg.PortableInterceptor.ORBInitializerClass.com.ibm.rmi.pi.InterceptorTest";
    static boolean forward = true;
    static int slot;
    static byte[] adapter;
    static Policy lifespan;
    static ObjectImpl servant = new ObjectImpl() { public String[] _ids() { return new String[] { "IDL:X:1.0" }; } };

    public void post_init(ORBInitInfo info) { }

    /** Adds a proxy as each interceptor, twice (DuplicateName). */
    public void pre_init(ORBInitInfo info)
    {
        // Every proxy method lands here; name() has no arguments and returns "pi", so all three
        // interceptors carry the same name.
        IORInterceptor pi = (IORInterceptor) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
            ClientRequestInterceptor.class, ServerRequestInterceptor.class, IORInterceptor.class }, (p, m, a) -> {
            // Only establish_components takes an IORInfo: it adds component 9 holding the byte 5
            // and keeps the lifespan policy in effect for that IOR, overwriting it on each call.
            if (a != null && a[0] instanceof IORInfo i) {
                i.add_ior_component(new TaggedComponent(9, new byte[] { 5 }));
                lifespan = i.get_effective_policy(LIFESPAN_POLICY_ID.value);
            } else if (a != null)
                point(m.getName(), (RequestInfoImpl) a[0]);
            return "pi";
        });
        // The second add_ior_interceptor under the name "pi" raises DuplicateName, a UserException
        // that ends the block, so allocate_slot_id must come before it for slot to be set.
        assertThrows(UserException.class, () -> {
            info.add_client_request_interceptor((ClientRequestInterceptor) pi);
            info.add_server_request_interceptor((ServerRequestInterceptor) pi);
            info.add_ior_interceptor(pi);
            slot = info.allocate_slot_id();
            info.add_ior_interceptor(pi);
        });
    }

    /** Logs what a point sees, sends the slot there and back, raises at raise. */
    static void point(String n, RequestInfoImpl ri) throws Exception
    {
        // The client sends the slot value it copied from PICurrent; the server's send_reply echoes
        // context 7 back, so receive_reply logs "slot".
        if (n.equals("send_request"))
            ri.add_request_service_context(new ServiceContext(7, ri.get_slot(slot).extract_string().getBytes()), false);
        if (n.equals("send_reply"))
            ri.add_reply_service_context(ri.get_request_service_context(7), false);
        adapter = n.equals("receive_request") ? ri.adapter_id() : adapter;
        // In the expected logs the reply status reads -1 before any reply exists, 0 on success and
        // 3 for a location forward.
        log.add(n + " " + (n.equals("receive_reply") ? new String(ri.get_reply_service_context(7).context_data)
            : n.equals("receive_request") ? ri.object_id().length
            : n.contains("exception") ? ri.received_exception_id() : ri.reply_status()));
        if (n.equals(raise)) {
            // Cleared before throwing, so the retry that follows a forward, and every later call,
            // passes this point.
            raise = "";
            // The ForwardRequest points back to the same servant and makes the client retry;
            // otherwise NO_PERMISSION with minor 7 reaches the caller.
            throw forward ? new ForwardRequest(servant) : new NO_PERMISSION(7, CompletionStatus.COMPLETED_NO);
        }
    }

    void call(String point) throws Exception
    {
        raise = point;
        try {
            servant._invoke(servant._request("_non_existent", true));
        } catch (RemarshalException e) {
            // A location forward reaches the caller as RemarshalException, and the call is
            // repeated with no point set to raise.
            call("");
        }
    }

    @Test
    public void interception() throws Exception
    {
        ORB orb = TestSupport.init(init, "");
        orb.connect(servant);
        Any any = orb.create_any();
        any.insert_string("slot");
        ((org.omg.PortableInterceptor.Current) orb.resolve_initial_references("PICurrent")).set_slot(slot, any);
        call("");
        // receive_request reports 16, the length of the object ID given to the connected servant.
        assertEquals("[send_request -1, receive_request_service_contexts -1, receive_request 16, send_reply 0, receive_reply slot]", "" + log);
        // The IOR carries the added component in CDR form: tag 00000009, length 00000001, then the
        // byte 05.
        assertTrue(orb.object_to_string(servant).contains("000000090000000105"));
        call("receive_request");
        assertTrue(("" + log).contains("send_other 3, receive_other 3"));
        forward = false;
        for (String point : new String[] { "receive_request", "send_reply", "send_request" })
            assertEquals(7, assertThrows(NO_PERMISSION.class, () -> call(point)).minor);
        String id = "_exception IDL:omg.org/CORBA/NO_PERMISSION:1.0";
        assertTrue(("" + log).contains("send" + id + ", receive" + id));
        // A oneway request returns no reply stream, yet the client still sees receive_other with
        // status 0.
        assertNull(servant._invoke(servant._request("_non_existent", false)));
        assertTrue(log.contains("receive_other 0"));
        assertThrows(NO_IMPLEMENT.class, () -> servant._invoke(servant._request("op", true)));
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        POA p = root.create_POA("P", null, new Policy[] {root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT)});
        p.the_POAManager().activate();
        // No servant is active under this ID, so _non_existent is true, and that request's
        // receive_request stored P's adapter ID.
        assertTrue(p.create_reference_with_id(new byte[1], "IDL:X:1.0")._non_existent());
        assertArrayEquals(p.id(), adapter);
        // Only P is persistent, so this shows the IOR interceptor ran for P and read P's policy.
        assertEquals(LifespanPolicyValue.PERSISTENT, ((LifespanPolicy) lifespan).value());
        ORB local = TestSupport.init(init, "", "com.ibm.CORBA.NoLocalInterceptors", "true");
        local.connect(servant);
        assertTrue(servant._is_local());
        orb.shutdown(true);
        local.shutdown(true);
    }
}
