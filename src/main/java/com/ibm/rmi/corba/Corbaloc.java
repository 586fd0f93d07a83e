package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * A corbaloc URL (INS): corbaloc:iiop:[1.x@]host[:port][,iiop:...]/key or corbaloc:rir:/name.
 * The key is %-escaped; an empty key means "NameService".
 */
public class Corbaloc implements ObjectURL
{
    private static final Pattern IIOP =
        Pattern.compile("(?i)(?:iiop)?:(?:\\d+\\.\\d+@)?(?:\\[([^\\]]+)\\]|([^:\\[\\]]+))(?::(\\d{1,5}))?");

    private final String url;
    private final String[] hosts;   // null for rir:
    private final int[] ports;
    private final byte[] key;

    /**
     * Parses a corbaloc URL (the body after the first ':' of url); BAD_PARAM when malformed.
     */
    public Corbaloc(String url)
    {
        this.url = url;
        String body = url.substring(url.indexOf(':') + 1);
        int slash = body.indexOf('/');
        if (slash < 0) {
            throw bad(url, 9, null);
        }
        byte[] k = unescape(url, body.substring(slash + 1));
        key = k.length == 0 ? "NameService".getBytes() : k;
        String[] addrs = body.substring(0, slash).split(",", -1);
        if (addrs.length == 1 && addrs[0].equalsIgnoreCase("rir:")) {
            hosts = null;
            ports = null;
            return;
        }
        hosts = new String[addrs.length];
        ports = new int[addrs.length];
        for (int i = 0; i < addrs.length; i++) {
            Matcher m = IIOP.matcher(addrs[i]);
            if (!m.matches()) {
                boolean iiop = addrs[i].startsWith(":") || addrs[i].regionMatches(true, 0, "iiop:", 0, 5);
                throw bad(url, iiop ? 8 : 7, null);
            }
            hosts[i] = m.group(1) != null ? m.group(1) : m.group(2);
            ports[i] = m.group(3) == null ? 2809 : Integer.parseInt(m.group(3));
            if (ports[i] > 65535) {
                throw bad(url, 8, null);
            }
        }
    }

    /**
     * The reference the URL names: rir: through resolve_initial_references, iiop: a reference
     * to the key at the first address that answers (or the first address).
     */
    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
    {
        if (hosts == null) {
            try {
                return orb.resolve_initial_references(new String(key, java.nio.charset.StandardCharsets.ISO_8859_1));
            } catch (InvalidName e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve:1", e);
                throw bad(url, 10, e);
            }
        }
        org.omg.CORBA.Object first = null;
        for (int i = 0; i < hosts.length; i++) {
            org.omg.CORBA.Object o = orb.IORToObject(new com.ibm.rmi.IOR(orb, "",
                                         new Profile(hosts[i], ports[i], new ObjectKey(key))));
            if (hosts.length == 1) {
                return o;
            }
            if (first == null) {
                first = o;
            }
            try {
                if (!o._non_existent()) {
                    return o;
                }
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve:2", e);
            }
        }
        return first;
    }

    /** Decodes %xx escapes into bytes; BAD_PARAM for a broken escape. */
    static byte[] unescape(String url, String s)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c == '%') {
                int h = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
                int l = h < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
                if (l < 0) {
                    throw bad(url, 9, null);
                }
                c = h * 16 + l;
                i += 2;
            }
            b.write(c);
        }
        return b.toByteArray();
    }

    /** BAD_PARAM with the OMG minor code n (7 scheme, 8 address, 9 syntax, 10 other). */
    static BAD_PARAM bad(String url, int n, Throwable cause)
    {
        BAD_PARAM e = new BAD_PARAM("Bad object URL " + url, OMGVMCID.value | n, CompletionStatus.COMPLETED_NO);
        e.initCause(cause);
        return e;
    }
}
