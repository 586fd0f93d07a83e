/*
 * Translates between OSF code set ids and Java encoding names using two parallel lists, where
 * equal indices pair an id with its name.
 */
package com.ibm.rmi.iiop;

import java.nio.charset.Charset;
import java.util.List;

/** Maps between OSF code set ids and Java encoding names. */
public class CodeSetMapping
{
    private static final List<Integer> IDS = List.of(0x00010001, 0x05010001, 0x00010100, 0x00010109);
    private static final List<String> NAMES = List.of("ISO-8859-1", "UTF-8", "UCS2", "UTF-16");

    /** The code set id of a Java encoding name or alias, 0 if unknown. */
    public static int mapFromJavaEncoding(String enc)
    {
        Charset c = charset(enc);
        // A known alias resolves to its canonical name, so "latin1" finds "ISO-8859-1" and its id;
        // names the JVM does not know are matched uppercased.
        int i = NAMES.indexOf(c == null ? enc.toUpperCase() : c.name());
        return i < 0 ? 0 : IDS.get(i);
    }

    /** The Java encoding name of a code set id, null if unknown. */
    public static String mapToJavaEncoding(int codeSet)
    {
        int i = IDS.indexOf(codeSet);
        return i < 0 ? null : NAMES.get(i);
    }

    static Charset charset(String enc)
    {
        try {
            return Charset.forName(enc);
        } catch (Exception e) {
            return null;
        }
    }
}
