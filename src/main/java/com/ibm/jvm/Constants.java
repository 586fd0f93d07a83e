package com.ibm.jvm;

/**
 * Names the runtime files the ORB reads.
 */
public class Constants
{
    /** The ORB properties file, read from java.home/lib and from user.home. */
    public static final String orb_properties = "orb.properties";
}
