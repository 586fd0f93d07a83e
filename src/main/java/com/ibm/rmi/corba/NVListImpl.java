/*
 * Holds DII named values in insertion order. Every add path ends in add_value, which wraps the
 * name, Any and flags in a NamedValueImpl, and item and remove share the bounds check in at.
 */
package com.ibm.rmi.corba;

import java.util.*;
import org.omg.CORBA.*;

/** A list of named values (DII arguments). */
public class NVListImpl extends NVList
{
    private ORB orb;
    private ArrayList list = new ArrayList();

    public NVListImpl(ORB orb, int count) { this.orb = orb; }

    public int count() { return list.size(); }
    public NamedValue add(int flags) { return add_item("", flags); }
    public NamedValue add_item(String name, int flags) { return add_value(name, new AnyImpl(orb), flags); }
    public NamedValue item(int index) throws Bounds { return (NamedValue) at(list, index, false); }
    /**
     * Removing shifts every later item down one place, so indexes a caller holds beyond this one
     * change.
     */
    public void remove(int index) throws Bounds { at(list, index, true); }

    public NamedValue add_value(String name, Any value, int flags)
    {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        list.add(nv);
        return nv;
    }

    /** The item at index, removed if asked; Bounds for a bad index. */
    static java.lang.Object at(List list, int index, boolean remove) throws Bounds
    {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return remove ? list.remove(index) : list.get(index);
    }
}
