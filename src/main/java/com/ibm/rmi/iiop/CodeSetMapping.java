package com.ibm.rmi.iiop;

import java.nio.charset.Charset;

/**
 * Maps between OSF code set ids and Java encoding names.
 */
public class CodeSetMapping
{
    private static final int[] IDS = {0x00010001, 0x05010001, 0x00010100, 0x00010109};
    private static final String[] NAMES = {"ISO8859_1", "UTF8", "UCS2", "UTF-16"};

    /** Returns the code set id of a Java encoding name or alias, 0 if unknown. */
    public static int mapFromJavaEncoding(String enc)
    {
        for (int i = 0; i < IDS.length; i++)
            if (canon(NAMES[i]).equalsIgnoreCase(canon(enc)))
                return IDS[i];
        return 0;
    }

    /** Returns the Java encoding name of a code set id, null if unknown. */
    public static String mapToJavaEncoding(int codeSet)
    {
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i] == codeSet)
                return NAMES[i];
        return null;
    }

    private static String canon(String enc)
    {
        try {
            return Charset.forName(enc).name();
        } catch (Exception e) {
            return "" + enc;
        }
    }
}
