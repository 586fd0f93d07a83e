package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import org.junit.Test;

/**
 * ORB.init(applet, props) reads applet parameters.
 */
public class AppletTest
{
    @Test
    public void appletParametersAreRead() throws Exception
    {
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return url("http://127.0.0.1/doc/page.html"); }
            public URL getCodeBase() { return url("http://127.0.0.1/code/"); }
            public String getParameter(String name)
            {
                if (name.equals("com.ibm.CORBA.RequestTimeout"))
                    return "5";
                return name.equals("com.ibm.CORBA.InitialReferencesURL") ? "refs.txt" : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(applet, TestSupport.props());
        try {
            assertEquals(com.ibm.rmi.corba.ORB.ACTIVE, orb.getState());
            assertEquals(5000, orb.getRequestTimeout());
            assertEquals("http://127.0.0.1/doc/refs.txt", orb.getProperty("com.ibm.CORBA.InitialReferencesURL"));
        } finally {
            orb.destroy();
        }
    }

    private static URL url(String s)
    {
        try {
            return new URL(s);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
