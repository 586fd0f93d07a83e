/*
 * Resolves a corbaname URL: its corbaloc part gives a naming context, and the name after '#' is
 * then looked up there.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;

/** corbaname:<corbaloc body>[#name]: the naming context (default key NameService) and a name in it. */
public class Corbaname extends Corbaloc
{
    private final String name;

    /** Parses the URL; BAD_PARAM when malformed. */
    public Corbaname(String url)
    {
        // The fragment is cut off and, if no slash is left, one is added so the key takes its
        // default. For example, "corbaname::h#a/b" becomes "corbaname::h/".
        super(url, url.replaceFirst("(?s)#.*", "").replaceFirst("^[^/]*$", "$0/"));
        int hash = url.indexOf('#');
        name = hash < 0 ? "" : unescape(url.substring(hash + 1));
    }

    /** The context, or the object bound to the name there; BAD_PARAM (minor 10) if that fails. */
    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
    {
        org.omg.CORBA.Object context = super.resolve(orb);
        try {
            // The narrow is unchecked, so a context of the wrong type shows only when resolve_str
            // runs.
            return name.isEmpty() ? context : NamingContextExtHelper.unchecked_narrow(context).resolve_str(name);
        } catch (UserException e) {
            throw bad(10, e);
        }
    }
}
