/*
 * Keeps each thread's PICurrent slots in a ThreadLocal array of Anys. get_slot and set_slot go
 * through getSlots, which RequestInfoImpl overrides so that the same calls act on a request's own
 * slot array.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.*;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/** PICurrent: per-thread slots, as many as the ORB initializers allocated; a RequestInfo has its request's. */
public class CurrentImpl extends LocalObject implements Current
{
    final com.ibm.rmi.iiop.ORB orb;
    private final ThreadLocal slots = new ThreadLocal();
    /**
     * Set once by InterceptorManager.initComplete from the number of allocate_slot_id calls; it is
     * zero until then, so every slot id is invalid.
     */
    int slotCount;

    public CurrentImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = (com.ibm.rmi.iiop.ORB) orb;
    }

    /** This thread's slots, each an empty Any until set; all fresh ones if asked. */
    Any[] getSlots(boolean fresh)
    {
        Any[] s = (Any[]) slots.get();
        // A thread's array made before slotCount grew is replaced whole, and its values are lost.
        if (fresh || s == null || s.length < slotCount) {
            slots.set(s = new Any[slotCount]);
            for (int i = 0; i < slotCount; i++)
                s[i] = orb.create_any();
        }
        return s;
    }

    public Any get_slot(int id) throws InvalidSlot { return slot(id, null); }
    public void set_slot(int id, Any data) throws InvalidSlot { slot(id, data); }

    /** Reads slot id, or sets it to data when given. */
    private Any slot(int id, Any data) throws InvalidSlot
    {
        Any[] s = getSlots(false);
        if (id < 0 || id >= s.length)
            throw new InvalidSlot("slot " + id);
        // A null data means a read, so set_slot with null leaves the slot as it was; a set stores
        // the caller's Any itself.
        return data == null ? s[id] : (s[id] = data);
    }
}
