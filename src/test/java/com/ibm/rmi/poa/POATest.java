package com.ibm.rmi.poa;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import java.util.Arrays;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POAManagerPackage.*;
import org.omg.PortableServer.POAPackage.*;

public class POATest
{
    /** Echoes op + argument; checks that POACurrent and the servant agree in the request. */
    static class Echo extends Servant implements InvokeHandler
    {
        POA poa;
        byte[] id;
        boolean ok;

        public String[] _all_interfaces(POA poa, byte[] id) { return new String[] {"IDL:test/Echo:1.0"}; }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            try {
                POACurrent c = (POACurrent) _orb().resolve_initial_references("POACurrent");
                ok = (poa = c.get_POA()) == _poa() && c.get_servant() == this
                    && Arrays.equals(id = c.get_object_id(), _object_id())
                    && Arrays.equals(id, poa.reference_to_id(c.get_reference()))
                    && Arrays.equals(id, poa.reference_to_id(_this_object()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            OutputStream out = rh.createReply();
            out.write_string(op + in.read_string());
            return out;
        }
    }

    static String call(org.omg.CORBA.Object o) throws Exception
    {
        ObjectImpl r = (ObjectImpl) o;
        OutputStream out = r._request("echo", true);
        out.write_string("!");
        InputStream in = r._invoke(out);
        try { return in.read_string(); } finally { r._releaseReply(in); }
    }

    interface Op { void run() throws Exception; }

    static void raises(Class<?> c, Op r)
    {
        try { r.run(); fail("no " + c.getSimpleName()); } catch (Exception e) { assertTrue(e.toString(), c.isInstance(e)); }
    }

    @Test
    public void testInvokeOverIIOPWithManagerStatesAndContext() throws Exception
    {
        ORB server = TestSupport.init(), client = TestSupport.init();
        try {
            POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
            POAManager m = root.the_POAManager();
            assertEquals(State.HOLDING, m.get_state());
            Echo e = new Echo();
            byte[] id = root.servant_to_id(e);
            org.omg.CORBA.Object r = client.string_to_object(server.object_to_string(root.servant_to_reference(e)));
            String[] res = new String[1];
            Thread t = new Thread(() -> { try { res[0] = call(r); } catch (Exception x) { } });
            t.start();
            t.join(500);
            assertNull(res[0]);                     // held
            m.activate();
            t.join(10000);
            assertEquals("echo!", res[0]);
            assertTrue(r._is_a("IDL:test/Echo:1.0") && !r._is_a("IDL:x:1.0") && !r._non_existent());
            assertTrue(e.ok && e.poa == root && Arrays.equals(id, e.id) && e._orb() == server);  // outside a request:
            assertArrayEquals(id, root.reference_to_id(e._this_object()));
            raises(OBJ_ADAPTER.class, e::_object_id);
            raises(NoContext.class, () -> ((POACurrent) server.resolve_initial_references("POACurrent")).get_POA());
            // a child POA: own manager, user ids, a reference made before activation
            POA child = root.create_POA("C", null, new Policy[] {
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT)});
            org.omg.CORBA.Object cr = client.string_to_object(server.object_to_string(
                child.create_reference_with_id("k".getBytes(), "IDL:test/Echo:1.0")));
            child.the_POAManager().activate();
            raises(OBJECT_NOT_EXIST.class, () -> call(cr));
            child.activate_object_with_id("k".getBytes(), new Echo());
            assertEquals("echo!", call(cr));
            m.discard_requests(false);
            raises(TRANSIENT.class, () -> call(r));
            m.deactivate(false, false);
            raises(OBJ_ADAPTER.class, () -> call(r));
            raises(AdapterInactive.class, m::activate);
        } finally {
            client.shutdown(true);
            server.shutdown(true);
        }
    }

    @Test
    public void testPolicyRulesAndErrors() throws Exception
    {
        ORB orb = TestSupport.init();
        try {
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            Policy user = root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
            POA u = root.create_POA("U", root.the_POAManager(), new Policy[] {user});
            POA s = root.create_POA("S", null, new Policy[] {
                root.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID)});
            assertTrue(u.the_name().equals("U") && u.the_parent() == root && root.find_POA("U", false) == u);
            raises(AdapterAlreadyExists.class, () -> root.create_POA("U", null, new Policy[0]));
            for (Policy[] p : new Policy[][] {
                    {root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)},
                    {root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER)},
                    {user, root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION)}})
                raises(InvalidPolicy.class, () -> root.create_POA("B", null, p));
            Echo a = new Echo(), b = new Echo();
            for (Op o : new Op[] {() -> u.activate_object(a), () -> u.create_reference("IDL:x:1.0"),
                    u::get_servant_manager, () -> s.servant_to_id(a)})
                raises(WrongPolicy.class, o);
            u.activate_object_with_id("a".getBytes(), a);
            raises(ObjectAlreadyActive.class, () -> u.activate_object_with_id("a".getBytes(), b));
            raises(ServantAlreadyActive.class, () -> u.activate_object_with_id("b".getBytes(), a));
            raises(ServantNotActive.class, () -> u.servant_to_reference(b));
            org.omg.CORBA.Object ra = u.id_to_reference("a".getBytes());
            assertSame(a, u.reference_to_servant(ra));
            raises(WrongAdapter.class, () -> root.reference_to_id(ra));
            byte[] i1 = s.activate_object(a), i2 = s.activate_object(a);   // MULTIPLE_ID: two ids
            assertEquals(8, s.reference_to_id(s.create_reference("IDL:x:1.0")).length);
            s.deactivate_object(i1);
            raises(ObjectNotActive.class, () -> s.deactivate_object(i1));
            assertSame(a, s.id_to_servant(i2));   // still active under its other id
            u.destroy(false, false);
            raises(AdapterNonExistent.class, () -> root.find_POA("U", true));
            assertEquals(1, root.the_children().length);
        } finally {
            orb.shutdown(true);
        }
    }
}
