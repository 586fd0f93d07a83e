/*
 * Exercises a POA within one ORB: request dispatch seen through POACurrent, the holding,
 * discarding and inactive states of a POA manager, and the exceptions raised by bad policies and
 * bad activation calls. Echo is the servant, and during a request it checks that the POA, servant,
 * object ID and references given by POACurrent match its own. call sends it one two-way request,
 * and the ORB is shut down in finally so that a failing assertion still releases it.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;
import java.util.Arrays;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.CurrentPackage.*;
import org.omg.PortableServer.POAManagerPackage.*;
import org.omg.PortableServer.POAPackage.*;

public class POATest
{
    /** Checks POACurrent and the servant in a request. */
    static class Echo extends Servant implements InvokeHandler
    {
        /**
         * Set only inside a request, so it stays false while the manager holds the request, which
         * the first check relies on.
         */
        boolean ok;

        public String[] _all_interfaces(POA poa, byte[] id) { return new String[] {"IDL:test/Echo:1.0"}; }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            try {
                POACurrent c = (POACurrent) _orb().resolve_initial_references("POACurrent");
                POA p = _poa();
                byte[] id = _object_id();
                // Object IDs are compared by content with Arrays.equals, while the POA and the
                // servant are compared by identity.
                ok = c.get_POA() == p && c.get_servant() == this && Arrays.equals(id, c.get_object_id())
                    && Arrays.equals(id, p.reference_to_id(c.get_reference())) && Arrays.equals(id, p.reference_to_id(_this_object()))
                    && Arrays.equals(id, p.reference_to_id(p.servant_to_reference(this)));
            } catch (Exception e) {
                // _invoke cannot declare checked exceptions, so a failure here is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            return rh.createReply();
        }
    }

    static void call(org.omg.CORBA.Object o) throws Exception
    {
        ObjectImpl r = (ObjectImpl) o;
        // A system exception raised for the request is thrown out of _invoke, which is what the
        // assertThrows checks below catch.
        r._releaseReply(r._invoke(r._request("op", true)));
    }

    @Test
    public void testRequestsContextPoliciesAndErrors() throws Exception
    {
        ORB orb = TestSupport.init();
        byte[] k = "k".getBytes();
        try {
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            Policy user = root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
            POAManager m = root.the_POAManager();   // HOLDING
            // C uses the root's manager, which is still holding, so requests to C wait until
            // m.activate.
            POA p = root.create_POA("C", m, new Policy[] {user, root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT)});
            Echo e = new Echo();
            p.activate_object_with_id(k, e);
            org.omg.CORBA.Object r = p.id_to_reference(k);
            // The call runs on its own thread because it blocks while the manager holds; its
            // exceptions are dropped because only e.ok is checked.
            Thread t = new Thread(() -> { try { call(r); } catch (Exception ex) { } });
            t.start();
            t.join(500);
            assertFalse(e.ok);
            m.activate();
            t.join(10000);
            assertTrue(e.ok && r._is_a("IDL:test/Echo:1.0") && !r._non_existent());
            // An ID with no active servant in an active POA gives OBJECT_NOT_EXIST.
            assertThrows(OBJECT_NOT_EXIST.class, () -> call(p.create_reference_with_id("x".getBytes(), "IDL:x:1.0")));
            // outside a request
            assertSame(e, p.reference_to_servant(e._this_object()));
            assertThrows(OBJ_ADAPTER.class, e::_object_id);
            assertThrows(NoContext.class, () -> ((POACurrent) orb.resolve_initial_references("POACurrent")).get_POA());
            // After discard_requests, new requests fail with TRANSIENT; after deactivate they fail
            // with OBJ_ADAPTER, and the manager cannot be activated again.
            m.discard_requests(false);
            assertThrows(TRANSIENT.class, () -> call(r));
            m.deactivate(false, false);
            assertThrows(OBJ_ADAPTER.class, () -> call(r));
            assertThrows(AdapterInactive.class, m::activate);
            // policies and errors
            POA s = root.create_POA("S", null, new Policy[] {
                root.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID)});
            assertThrows(AdapterAlreadyExists.class, () -> root.create_POA("C", null, new Policy[0]));
            // NON_RETAIN is refused under the default request processing, which uses only the
            // active object map, and USER_ID is refused together with IMPLICIT_ACTIVATION.
            assertThrows(InvalidPolicy.class, () -> root.create_POA("B", null, new Policy[] {
                root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)}));
            assertThrows(InvalidPolicy.class, () -> root.create_POA("B", null, new Policy[] {user,
                root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION)}));
            Echo b = new Echo();
            // C uses USER_ID, so activate_object is refused there; S has MULTIPLE_ID and no
            // implicit activation, so servant_to_id is refused too.
            assertThrows(WrongPolicy.class, () -> p.activate_object(e));
            assertThrows(WrongPolicy.class, () -> s.servant_to_id(e));
            // k is already taken in C, and e, already active there, cannot get a second ID under
            // C's default UNIQUE_ID.
            assertThrows(ObjectAlreadyActive.class, () -> p.activate_object_with_id(k, b));
            assertThrows(ServantAlreadyActive.class, () -> p.activate_object_with_id("b".getBytes(), e));
            assertThrows(ServantNotActive.class, () -> p.servant_to_reference(b));
            assertThrows(WrongAdapter.class, () -> root.reference_to_id(r));
            // Under MULTIPLE_ID the same servant gets two IDs, and deactivating one leaves the
            // other active.
            byte[] i1 = s.activate_object(e), i2 = s.activate_object(e);   // MULTIPLE_ID
            s.deactivate_object(i1);
            assertThrows(ObjectNotActive.class, () -> s.deactivate_object(i1));
            assertSame(e, s.id_to_servant(i2));
            // S was created with a null manager and so has its own, which must be activated before
            // the call.
            s.the_POAManager().activate();
            call(s.id_to_reference(i2));
            assertTrue(e.ok);
            p.destroy(false, false);
            // No adapter activator is set on the root, so find_POA cannot recreate the destroyed C
            // even with activate_it true.
            assertThrows(AdapterNonExistent.class, () -> root.find_POA("C", true));
            // The first call activates b implicitly, and the second finds it under the same ID.
            assertArrayEquals(root.servant_to_id(b), root.servant_to_id(b));   // IMPLICIT_ACTIVATION, UNIQUE_ID
        } finally {
            orb.shutdown(true);
        }
    }
}
