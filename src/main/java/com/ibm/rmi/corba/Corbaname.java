package com.ibm.rmi.corba;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * A corbaname URL (INS): corbaname:<corbaloc body>[#name]. The corbaloc part (key "NameService"
 * when absent) names a naming context; the %-escaped stringified name is resolved there.
 */
public class Corbaname extends Corbaloc
{
    private final String name;

    /** Parses the URL; BAD_PARAM when malformed. */
    public Corbaname(String url)
    {
        super(url, url.replaceFirst("(?s)#.*", "").replaceFirst("^[^/]*$", "$0/"));
        int hash = url.indexOf('#');
        name = hash < 0 ? "" : unescape(url.substring(hash + 1));
    }

    /**
     * The naming context, or the object bound to the name there. A failed resolution
     * (NotFound, CannotProceed, InvalidName) gives BAD_PARAM with the OMG minor code 10.
     */
    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
    {
        org.omg.CORBA.Object context = super.resolve(orb);
        try {
            return name.isEmpty() ? context : NamingContextExtHelper.unchecked_narrow(context).resolve_str(name);
        } catch (UserException e) {
            throw bad(10, e);
        }
    }
}
