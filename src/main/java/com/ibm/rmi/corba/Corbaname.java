package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.ORBRas;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * A corbaname URL (INS): corbaname:<corbaloc body>[#name]. The corbaloc part (key "NameService"
 * when absent) names a naming context; the %-escaped stringified name is resolved there.
 */
public class Corbaname implements ObjectURL
{
    private final String url;
    private final Corbaloc context;
    private final String name;

    /** Parses the URL; BAD_PARAM when malformed. */
    public Corbaname(String url)
    {
        this.url = url;
        int h = url.indexOf('#');
        String loc = h < 0 ? url : url.substring(0, h);
        context = new Corbaloc(loc.indexOf('/') < 0 ? loc + "/" : loc);
        name = h < 0 ? "" : new String(Corbaloc.unescape(url, url.substring(h + 1)), StandardCharsets.ISO_8859_1);
    }

    /**
     * The naming context, or the object bound to the name there. A failed resolution
     * (NotFound, CannotProceed, InvalidName) gives BAD_PARAM with the OMG minor code 10.
     */
    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
    {
        org.omg.CORBA.Object ctx = context.resolve(orb);
        if (name.length() == 0) {
            return ctx;
        }
        try {
            return NamingContextExtHelper.unchecked_narrow(ctx).resolve_str(name);
        } catch (UserException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "resolve:1", e);
            throw Corbaloc.bad(url, 10, e);
        }
    }
}
