/*
 * Parses a corbaloc URL once into an object key plus either IIOP profiles or the rir form, and
 * resolves it on demand. resolve() makes a reference per profile and probes it with _non_existent,
 * returning the first that answers, or else the first. Corbaname reuses the parsing, unescape and
 * bad through the package constructor.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;

import java.nio.charset.StandardCharsets;
import java.util.regex.*;

import org.omg.CORBA.*;
import org.omg.CORBA.ORBPackage.InvalidName;

/** corbaloc:iiop:[1.x@]host[:port][,iiop:...]/key or corbaloc:rir:/name; %-escaped key, empty: NameService. */
public class Corbaloc implements ObjectURL
{
    /**
     * Group 1 is a bracketed IPv6 host, group 2 a plain host and group 3 up to five port digits.
     * The protocol word may be left out, as in ":host", and a version such as "1.2@" is skipped.
     */
    private static final Pattern IIOP =
        Pattern.compile("(?i)(?:iiop)?:(?:\\d+\\.\\d+@)?(?:\\[([^\\]]+)\\]|([^:\\[\\]]+))(?::(\\d{1,5}))?");

    private final String url;
    private final String key;
    private final Profile[] profiles;   // null for rir:

    /** Parses a corbaloc URL; BAD_PARAM when malformed. */
    public Corbaloc(String url)
    {
        this(url, url);
    }

    // loc: the corbaloc part of url; url is for messages.
    Corbaloc(String url, String loc)
    {
        this.url = url;
        // Everything after the first colon; for "corbaloc:iiop:h:2809/K" that is "iiop:h:2809/K",
        // and the key "K" starts after the first slash.
        String body = loc.substring(loc.indexOf(':') + 1);
        int slash = body.indexOf('/');
        if (slash < 0)
            throw bad(9, null);
        String k = unescape(body.substring(slash + 1));
        key = k.isEmpty() ? "NameService" : k;
        // The -1 limit keeps empty entries, so "iiop:h," fails on its blank address instead of
        // dropping it.
        String[] addrs = body.substring(0, slash).split(",", -1);
        if (addrs.length == 1 && addrs[0].equalsIgnoreCase("rir:")) {
            profiles = null;
            return;
        }
        profiles = new Profile[addrs.length];
        for (int i = 0; i < addrs.length; i++) {
            Matcher m = IIOP.matcher(addrs[i]);
            if (!m.matches())
                throw bad(addrs[i].matches("(?i)(iiop)?:.*") ? 8 : 7, null);
            int port = m.group(3) == null ? ORB.defaultInitialServicesPort : Integer.parseInt(m.group(3));
            // Ports 65536 to 99999 match the five digits of the pattern but are rejected here.
            if (port > 65535)
                throw bad(8, null);
            profiles[i] = new Profile(m.group(1) != null ? m.group(1) : m.group(2), port,
                                      new ObjectKey(key.getBytes(StandardCharsets.ISO_8859_1)));
        }
    }

    /** rir: resolve_initial_references; iiop: the key at the first address that answers (or the first). */
    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
    {
        if (profiles == null) {
            try {
                return orb.resolve_initial_references(key);
            } catch (InvalidName e) {
                throw bad(10, e);
            }
        }
        org.omg.CORBA.Object first = null;
        for (Profile p : profiles) {
            org.omg.CORBA.Object o = orb.IORToObject(new com.ibm.rmi.IOR(orb, "", p));
            if (first == null)
                first = o;
            try {
                // A single address is returned without a probe. A probe's system exception is
                // logged and the next address is tried.
                if (profiles.length == 1 || !o._non_existent())
                    return o;
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve:1", e);
            }
        }
        return first;
    }

    /** Decodes the %xx escapes of s, one char per byte; BAD_PARAM for a broken escape. */
    String unescape(String s)
    {
        // A % that is not followed by two hex digits is a syntax error, as in "a%2" or "a%zz".
        if (s.matches("(?s).*%(?!\\p{XDigit}{2}).*"))
            throw bad(9, null);
        // Each %xx becomes one char of that code, for example "%2F" becomes '/'. The key is later
        // encoded as ISO 8859-1, so each char becomes one byte.
        return Pattern.compile("%(\\p{XDigit}{2})").matcher(s).replaceAll(m ->
            Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group(1), 16)));
    }

    /** BAD_PARAM with the OMG minor code n (7 scheme, 8 address, 9 syntax, 10 other). */
    BAD_PARAM bad(int n, Throwable cause)
    {
        // The minor code is OMGVMCID or-ed with n.
        return (BAD_PARAM) new BAD_PARAM("Bad object URL " + url, OMGVMCID.value | n,
                                         CompletionStatus.COMPLETED_NO).initCause(cause);
    }
}
