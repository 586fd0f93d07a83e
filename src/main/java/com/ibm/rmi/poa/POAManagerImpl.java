/*
 * Tracks one POA manager's state under the object's monitor. Every public state change goes
 * through set, which refuses any change after INACTIVE and wakes waiters. The POA calls enter
 * before it dispatches each request. A new manager starts HOLDING, so requests block in enter
 * until activate, discard_requests or deactivate is called.
 */
package com.ibm.rmi.poa;

import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.*;

/** A POA manager: requests wait while HOLDING, get TRANSIENT while DISCARDING, OBJ_ADAPTER once INACTIVE. */
public class POAManagerImpl extends LocalObject implements POAManager
{
    private int state = State._HOLDING;

    /** The state changes (AdapterInactive once INACTIVE) and the state. */
    public void activate() throws AdapterInactive { set(State._ACTIVE); }

    public void hold_requests(boolean wait) throws AdapterInactive { set(State._HOLDING); }

    public void discard_requests(boolean wait) throws AdapterInactive { set(State._DISCARDING); }

    public void deactivate(boolean etherealize, boolean wait) throws AdapterInactive { set(State._INACTIVE); }

    public synchronized State get_state() { return State.from_int(state); }

    private synchronized void set(int s) throws AdapterInactive
    {
        if (state == State._INACTIVE)
            throw new AdapterInactive();
        state = s;
        // notifyAll releases every thread blocked in enter, so each one rechecks the new state.
        notifyAll();
    }

    /** Admits a request: waits while HOLDING, then raises unless ACTIVE. */
    synchronized void enter()
    {
        try {
            while (state == State._HOLDING)
                wait();
        } catch (InterruptedException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "enter:1", ex);
        }
        // An interrupt also ends the wait early, and a state still HOLDING then falls through to
        // here and gets TRANSIENT.
        if (state != State._ACTIVE)
            throw state == State._INACTIVE ? new OBJ_ADAPTER("POAManager inactive", 1, COMPLETED_NO)
                : new TRANSIENT("POAManager discarding", 1, COMPLETED_NO);
    }
}
