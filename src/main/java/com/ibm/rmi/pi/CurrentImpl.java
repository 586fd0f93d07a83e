package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: slots of each thread, as many as the ORB initializers allocated.
 */
public class CurrentImpl extends LocalObject implements Current
{
    private final org.omg.CORBA.ORB orb;
    private int slotCount = 0;
    private final ThreadLocal slots = new ThreadLocal();

    public CurrentImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
    }

    void setSlotCount(int count)
    {
        slotCount = count;
    }

    /** Returns this thread's slots, each an empty Any until set. */
    public Any[] getSlots()
    {
        Any[] s = (Any[]) slots.get();
        if (s == null || s.length < slotCount) {
            Any[] n = new Any[slotCount];
            for (int i = 0; i < slotCount; i++)
                n[i] = (s != null && i < s.length) ? s[i] : orb.create_any();
            slots.set(s = n);
        }
        return s;
    }

    /** Replaces this thread's slots. */
    public void setSlots(Any[] s)
    {
        slots.set(s);
    }

    public Any get_slot(int id) throws InvalidSlot
    {
        check(id);
        return getSlots()[id];
    }

    public void set_slot(int id, Any data) throws InvalidSlot
    {
        check(id);
        getSlots()[id] = data;
    }

    private void check(int id) throws InvalidSlot
    {
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot("slot " + id);
    }
}
