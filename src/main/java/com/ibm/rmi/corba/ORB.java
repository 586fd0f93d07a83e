package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.jvm.Constants;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * This is the base class for the ORB communications runtime. This
 * ORB supports several communications layers through use of the
 * Plugin, Transport, and Connection classes.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory
{
    //---------------------------------------------------------------------
    // Private Instance Variables
    //---------------------------------------------------------------------

    /**
     * This variable holds the host specified on -ORBInitialHost command
     * line argument. This will become the host the ORB uses to
     * connect to a bootstrap server.
     */
    protected String ORBInitialHost = "";

    /**
     * This variable holds the port specified on -ORBInitialPort command
     * line argument. This will become the port the ORB uses to
     * connect to a bootstrap server.
     */
    protected int ORBInitialPort;

    /**
     * This variable holds the host specified on -ORBServerHost command
     * line argument. This will become the host the ORB uses to
     * as a listen host.
     */
    protected String ORBServerHost = "";

    /**
     * This variable holds the port specified on -ORBServerPort command
     * line argument. This port is the port that this listener will
     * listen on.  A value of zero indicates to listen on any available
     * port.
     */
    protected int ORBServerPort = 0;

    /**
     * This variable holds the host name pulled from the code base
     * applet parameter.
     */
    protected String appletHost = "";

    /**
     * This variable holds the code base that the applet version of
     * the orb will use.
     */
    protected URL appletCodeBase = null;

    /**
     * The native character code set from the properties (ISO 8859-1 by
     * default). The actual negotiated codeset will be in the stream used
     * to marshal data.
     */
    protected int charEncoding = 65537;

    /**
     * The native wide character code set (UCS-2).
     */
    protected int wcharEncoding = 65792;

    /**
     * The encoding used to decide which wide character algorithms to use.
     */
    protected int wcharDefault = 0;

    /**
     * This holds the id for this server so that a value can be put
     * into IOR objects if they are created such that they can be
     * re-created on restart on a different host.
     */
    protected int serverId = -1;

    /**
     * An array of strings captured in set_parameters that contains the
     * original command line arguments.
     */
    protected String[] arguments = null;

    /**
     * The initProps field is used to pass the the Properties object
     * from org.omg.CORBA.ORB.init(String[] args, Properties initProps)
     */
    protected Properties initProps = null;

    /**
     * The initApplet field is used to pass the applet from
     * com.ibm.CORBA.ORB.init(Applet initApplet, Properties props)
     * to the ORB.
     */
    protected Applet initApplet = null;

    /**
     * This is an arbitrary figure that should be tuned to the largest
     * sized request typically issued.
     */
    protected int bufferSize = 2048;

    /**
     * Default port of the bootstrap (initial services) server.
     */
    static final int defaultInitialServicesPort = 2809;

    /**
     * Set this variable to a true value to enable debugging of the ORB.
     */
    protected boolean debug = false;

    /**
     * Set this variable to true if the current ORB is running in an applet.
     */
    protected boolean isRunningInApplet = false;

    /**
     * The number of bytes to allocate for the fragment data buffer.
     * Value of 0 means don't use a fragement data buffer.
     */
    protected int fragmentSize = 1024;

    /**
     * Maximum number of byte arrays in the byte array pool.
     */
    protected int outputBufferListSize = 100;

    /**
     * Set whether or not this ORB will use locate requests.
     */
    protected boolean useLocateRequest = false;

    /**
     * Queue depth for listener sockets.  Not used for outbound, or
     * inherited listen sockets.
     */
    protected int queueDepth = 0;

    /**
    * These variables represent the ORBs plugin, plugin container and
    * interceptor manager classes.
    */
    protected PluginRegistry pluginRegistry;
    protected SubcontractRegistry subcontractRegistry;
    protected InterceptorManager interceptorManager;

    /**
    * This is a place to register an object resolver that will
    * handle connects and other object locating activity.
    */
    protected ObjectResolver objectResolver = null;

    /**
     * This variable holds the synchObject used in the run() method.
     */
    protected Object shutdownObj = new Object();

    /**
     * Created in the constructor, before any parameters are read.
     */
    protected InitialReferenceClient initialReferenceClient;

    /**
     * Maps ID strings to TypeCodes to avoid duplication.
     */
    private static Hashtable typeCodeMap = null;

    /**
    * If the typeCodeMap has not been allocated yet, then
    * the first TypeCode id is stored here.  Once a second TCID
    * is passed to setTypeCode(), then the typeCodeMap is
    * allocated and any values in savedId/Code are cleared.
    */
    private String savedId = null;
    private TypeCodeImpl savedCode = null;

    /**
     * Maps repositoryIDs to ValueFactories
     */
    protected Hashtable valueFactoryCache = new Hashtable();

    /**
     * Thread pool settings.
     */
    private int tpMaxSize = Integer.MAX_VALUE;

    /**
     * parseProperties keeps this no larger than tpMaxSize.
     */
    private int tpMinSize = 1;

    /**
     * -1 is both the default and the smallest accepted InactivityTimeout.
     */
    private long tpTimeOut = -1;

    private boolean tpIsGrowable = false;

    /**
     * Kept in 1..10 by parseProperties.
     */
    private int requestRetriesCount = 1;
    /**
     * Kept in 0..60000 by parseProperties.
     */
    private int requestRetriesDelay = 0;

    /**
     * Read/write timeout value for various calls.
     * 0 (zero) means don't time out.
     */
    private int requestTimeout = 0;

    /**
     * Read/write timeout value for various calls.
     * 0 (zero) means don't time out.
     */
    private int locateRequestTimeout = 0;

    /**
     * Time to wait for the next fragment.
     * 0 means don't time out
     */
    protected int fragmentTimeout = 300000;

    /**
     * Setting for enabling callbacks.
     */
    private boolean clientCallback = false;

    /**
     * Setting for disabling requests invoking local interceptors
     */
    private boolean noLocalInterceptors = false;

    /**
     * Setting for disabling SendingContext.CodeBase
     */
    private boolean cbSupported = true;

    private int highWaterMark = 240;

    private int lowWaterMark = 100;

    private PMIPlugin pmiServer;

    private LSDPlugin lsdPlugin;

    private WLMPlugin fWLMPlugin;

    //
    // Pool of output stream buffers used when the fragment size
    // differs from the default buffer size.
    //
    private BufferPool bufferPool;

    /**
     * GIOP addressing disposition (0 to 2).
     * Property: com.ibm.CORBA.GIOPAddressingDisposition
     */
    private short addressingDisposition = 0;

    /**
     * Cached servant IORs of the code base for old and new partners.
     */
    protected IOR servantIOROld = null;
    protected IOR servantIORNew = null;

    /**
    * ORB Tracing and Message Logging Setup
    */
    private static final String thisClassName = "com.ibm.rmi.corba.ORB";
    /**
     * Guards one-time RAS setup for the whole class, not for each ORB.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * Holds the properties that were set or defaulted.
     */
    protected Properties propList;

    /**
     * Data structures used for deferred initialization.
     */
    protected List interceptorList;
    protected List pluginList;
    protected Map propManagers;
    protected BuiltinPropertyManager orbPropMgr;

    /**
     * Holds the singleton thread pool used by the ORB and all of its plugins.
     */
    private ThreadPool fThreadPool = null;
    /**
     * These Boolean keys serve only as lock objects for the pool and transport setters.
     */
    private Boolean fThreadPoolKey = new Boolean(true);

    /**
     * Holds the singleton reader pool used by the ORB and its transport.
     */
    private ReaderPool fReaderPool = null;
    private Boolean fReaderPoolKey = new Boolean(true);

    /**
     * Lock used while setting the transport used by the ORB and its plugins.
     */
    private Boolean fTransportKey = new Boolean(true);

    /**
     * The initial reference client and subcontract registry are created before any parameters are
     * read, because orbParameters and parseProperties call into both. The cast requires the
     * concrete subclass to also be a com.ibm.CORBA.iiop.ORB.
     */
    protected ORB() {
        super();
        initialReferenceClient = new InitialReferenceClient(this);
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
    }

    /**
     * Drops the TypeCode map shared by all instances of this class. It returns true whether or not
     * clearing threw.
     */
    private static boolean ibmJVMTidyUp() {
        try
        {
            if (null != typeCodeMap) {
                typeCodeMap.clear();
                typeCodeMap = null;
            }
            return true;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /**
     * Holds deferred requests whose responses have not yet been taken by get_next_response. Single
     * add and remove calls on this Vector are synchronized.
     */
    private Vector _dynamicRequests = new Vector();
    /**
     * Set by notifyResponse when a deferred request gets a reply. get_next_response waits on it
     * between polls.
     */
    SynchVariable _svResponseReceived = new SynchVariable();


    /**
    * Returns the Plugin Registry for this ORB
    */
    public PluginRegistry pluginRegistry()
    {
        return pluginRegistry;
    }

    /**
    * Returns the Interceptor Manager for this ORB
    */
    public InterceptorManager getInterceptorManager()
    {
        // checkState throws unless the ORB is ACTIVE. This works during initialization only
        // because orbParameters sets ACTIVE before initializeInterceptors calls it.
        checkState();
        return interceptorManager;
    }

    /**
    * Loads the groups of plugins that are prerequisites to the
    * initial set of pre-ordered ORB plugins
    */
    protected void initializePrereqPlugins(List initializers)
    {
        // The steps below run in a fixed order. Groups one and two load first, and the default
        // subcontracts are registered next, so getServerSubcontract(0) has an entry to return.
        pluginRegistry.loadPrereqPluginsGroupOne(initializers);
        pluginRegistry.loadPrereqPluginsGroupTwo(initializers);
        getSubcontractRegistry().registerDefaultSubcontracts();
        // This compares exact classes, so a subclass of ServerDelegate registered as subcontract 0
        // gets no bootstrap server.
        if (getSubcontractRegistry().getServerSubcontract(0).getClass() == com.ibm.CORBA.iiop.ServerDelegate.class)
        {  // Only create a bootstrap server if the server subcontract is a ServerDelegate
            // based subcontract.
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
        }
        // Groups one and two must have put the thread pool and reader pool into the registry by
        // now, because the setters throw NullPointerException on null and that aborts
        // initialization. Both are set before group three loads, so group-three plugins that call
        // the getters do not meet the exception those getters throw while unset.
        setThreadPool((ThreadPool) pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
        setReaderPool((ReaderPool) pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));
        pluginRegistry.loadPrereqPluginsGroupThree(initializers);
        // The transport is fetched only after group three has loaded. A null element makes
        // setTransport throw NullPointerException.
        setTransport((Transport) pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
    }

    /**
    * Loads and runs the initial set of pre-ordered ORB plugins
    */
    protected void initializePlugins(List initializers)
    {
        pluginRegistry.loadPlugins(initializers);
    }

    /**
    * Runs the preInit(), postInit(), and initComplete() with the
    * ORBInitializers and Plugins in the List
    */
    protected void initializeInterceptors(List initializers) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "initializeInterceptors:395");
        }

        //
        // Register the Codec Factory and the Current Objects
        //
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        // CodecFactory and PICurrent are registered before any initializer runs, so they can be
        // resolved while the initializers execute.
        CurrentImpl piCurrent = new CurrentImpl(this);
        try {
            register_initial_reference("CodecFactory", codecFactory);
            register_initial_reference("PICurrent", piCurrent);
        } catch (InvalidName name) {

            ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors:407", name);

            // InvalidName is rethrown as INTERNAL with COMPLETED_NO. Nothing in orbParameters
            // catches it, so ORB setup stops.
            throw new INTERNAL("initializeInterceptors:" + name.getMessage(),
                               1229125016,
                               CompletionStatus.COMPLETED_NO);
        }

        // Run the initializers and the plugins
        InterceptorManager mgr = getInterceptorManager();
        // runPostInit takes whatever runPreInit returns, so no post_init runs until runPreInit has
        // returned.
        mgr.runPostInit(mgr.runPreInit(initializers));
        // initComplete receives the PICurrent registered above.
        mgr.initComplete(piCurrent);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "initializeInterceptors:427");
        }
    }

    /**
    * Sets up the DynAnyFactory
    */
    protected void initializeDynAnyFactory()
    {
        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry( 4100L, this, "initializeDynAnyFactory:438" );

        try
        {
            register_initial_reference( "DynAnyFactory", new DynAnyFactoryImpl( this ) );
        }
        catch (Exception ex)
        {
            ORBRas.orbTrcLogger.exception( 4104L, this, "initializeDynAnyFactory:447", ex );
            throw new INTERNAL( "initializeDynAnyFactory:" + ex.getMessage(),
                                1229125016,
                                CompletionStatus.COMPLETED_NO );
        }

        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit( 4100L, this, "initializeDynAnyFactory:456" );
    }

    /**
     * Register the POA based objects
     */
    protected void initializePOA()
    {
        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry( 4100L, this, "initializePOA:466" );

        try
        {
            //
            // Set up the POA Current
            //
            register_initial_reference( "POACurrent", new POACurrent() );

            // The cast requires the instance to be a com.ibm.rmi.iiop.ORB. Any failure here is
            // rethrown as INTERNAL.
            register_initial_reference( "RootPOA",
                                        POAImpl.createRootPOA( (com.ibm.rmi.iiop.ORB) this ) );
        }
        catch (Exception ex)
        {
            ORBRas.orbTrcLogger.exception( 4104L, this, "initializePOA:477", ex );
            throw new INTERNAL( "initializePOA:" + ex.getMessage(),
                                1229125016,
                                CompletionStatus.COMPLETED_NO );
        }

        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit( 4100L, this, "initializePOA:486" );
    }

    /**
     * Runs once per loaded class. Later ORBs keep the loggers and applet flag set by the first
     * call, and their RasManager setting has no effect.
     */
    private static void initializeORBRas( String managerName,
                                          boolean flag )
    {
        synchronized( ORBRasInitialized )
        {
            if( ORBRasInitialized.booleanValue() == true )
                return;

            // A null or empty manager name selects DefaultORBRasManager.
            boolean useDefault = (managerName == null || managerName.equals(""));
            ORBRasManager manager = null;

            if( useDefault == false )
            {
                try
                {
                    Class orbRasManagerClass = Util.loadClass( managerName, null, null );
                    manager = (ORBRasManager) orbRasManagerClass.newInstance();
                }
                catch( Exception ex )
                {
                    useDefault = true;

                    // The failure goes to System.err because the ORB loggers do not exist yet. The
                    // default manager is used instead.
                    System.err.println( "Could not start RAS Manager " + managerName );
                    ex.printStackTrace();
                }
            }

            if( useDefault == true )
                manager = new DefaultORBRasManager();

            ORBRas.orbMsgLogger = manager.createOrbMsgLogger( "IBM", "JDK", "ORB", "ORBRas" );
            ORBRas.orbTrcLogger = manager.createOrbTrcLogger( "IBM", "JDK", "ORB", "ORBRas" );
            ORBRas.isRunningInApplet = flag;
            ORBRasInitialized = Boolean.TRUE;
        }
    }

    //
    // Methods to handle Debugging
    //
    private void setDebug( boolean debug )
    {
        this.debug = debug;
        setDebug( propList.getProperty("com.ibm.CORBA.Debug"), debug );
    }

    private void setDebug( String debugOption, boolean debug )
    {
        // null, and any value other than trace or message, switches both loggers. Debug=true
        // therefore enables trace and message logging.
        if ( debugOption == null )
        {
            ORBRas.orbTrcLogger.setLogging( debug );
            ORBRas.orbMsgLogger.setLogging( debug );
        }
        else if ( debugOption.equals("trace") )
        {
            ORBRas.orbTrcLogger.setLogging( debug );
        }
        else if ( debugOption.equals("message") )
        {
            ORBRas.orbMsgLogger.setLogging( debug );
        }
        else
        {
            ORBRas.orbTrcLogger.setLogging( debug );
            ORBRas.orbMsgLogger.setLogging( debug );
        }
    }

    /**
    * Writes all debugging output to a file
    */
    private void setDebugFile()
    {
        // The output file follows the same Debug value: trace sets only the trace logger, message
        // only the message logger, anything else both.
        String outputFile = propList.getProperty("com.ibm.CORBA.Debug.Output");
        String debugOption = propList.getProperty("com.ibm.CORBA.Debug");

        if ( debugOption == null )
        {
            ORBRas.orbTrcLogger.setLoggingOutput( outputFile );
            ORBRas.orbMsgLogger.setLoggingOutput( outputFile );
        }
        else if ( debugOption.equals("trace") )
        {
            ORBRas.orbTrcLogger.setLoggingOutput( outputFile );
        }
        else if ( debugOption.equals("message") )
        {
            ORBRas.orbMsgLogger.setLoggingOutput( outputFile );
        }
        else
        {
            ORBRas.orbTrcLogger.setLoggingOutput( outputFile );
            ORBRas.orbMsgLogger.setLoggingOutput( outputFile );
        }
    }

    /**
     * Writes output to an output stream if debugging is turned on.
     */
    private void dprint(String msg)
    {
        Utility.dprint(this, msg);
    }

    /**
    * Return this server's id that can be passed to the client
    * runtime such that an IOR object can be created.
    * The default value is -1.
    */
    protected int getServerId()
    {
        return serverId;
    }

    /**
     * Reads an ORB property
     *
     * @param name The name of the property to read.
     */
    protected String getProperty(String name)
    {
        // Only names registered through readProperties are answered. Any other name, or null,
        // gives null; propList is not consulted.
        String value = null;
        if ((name != null) && (propManagers.containsKey(name))) {
            PropertyManager mgr = (PropertyManager) propManagers.get(name);
            value = mgr.getProperty(name);
        }
        return value;
    }

    /**
     * Sets an ORB property
     *
     * @param name The name of the property to set.
     * @param value The value of the property to set.
     */
    public boolean setProperty(String name, String value)
    {
        // Returns false for unregistered names. Otherwise the managing PropertyManager decides.
        boolean retval = false;
        if ((name != null) && (propManagers.containsKey(name))) {
            PropertyManager mgr = (PropertyManager) propManagers.get(name);
            retval = mgr.setProperty(name, value);
        }
        return retval;
    }

    /**
    * Return the host the user specified for the initial host.
    */
    protected String getBootstrapHost()
    {
        return ORBInitialHost;
    }

    /**
    * Utility method for accessing the hostname for this machine.
    */
    protected String getLocalHost()
    {
        return ORBServerHost;
    }

    /**
    * Return the host string for this machine.
    */
    private String getLocalHost2()
    {
        try
        {
            // Returns the numeric address, not the host name. Failure to find the local host is
            // raised as INTERNAL.
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch ( Exception ex )
        {
            ORBRas.orbTrcLogger.exception( 4104L, thisClassName, "getLocalHost2:692", ex );
            throw new INTERNAL( "getLocalHost2:" + ex.getMessage(),
                                1229124995,
                                CompletionStatus.COMPLETED_NO );
        }
    }

    /**
    * Return the port the user specified for the initial port.
    */
    protected int getBootstrapPort()
    {
        int val;
        try
        {
            // Integer.parseInt throws NumberFormatException for a null string too, so an unset
            // property lands in the catch just like a bad number.
            val=Integer.parseInt(propList.getProperty("com.ibm.CORBA.BootstrapPort"));
        }
        catch(NumberFormatException ne)
        {
            if (debug)
                dprint("caught exception while reading bootstrap server port number "+ne);

            val=defaultInitialServicesPort;

            // The default 2809 is written back into propList, so later readers of the property see
            // the value actually used.
            propList.put("com.ibm.CORBA.BootstrapPort",String.valueOf(val));
        }
        return val;
    }


    /**
    * Return the URL the user specified for the initial references.
    */
    protected URL getInitialReferencesURL()
    {
        String urlStr;
        URL url = null;

        urlStr = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");

        if( urlStr != null)
        {
            try
            {
                // A malformed URL is logged and null is returned, the same as when the property is
                // unset.
                url = new URL(urlStr);
            }
            catch( MalformedURLException exception )
            {
                ORBRas.orbTrcLogger.exception( 4104L, this, "getInitialReferencesURL:738", exception );
            }
        }
        return url;
    }

    /**
    * Return the listener port the user specified, or 0 if none.
    */
    public synchronized int getListenerPort()
    {
        // Unset or unparsable gives 0. Each call reads propList again and ignores ORBServerPort.
        String val = propList.getProperty("com.ibm.CORBA.ListenerPort");
        int port = 0;
        if (val != null) {
            try
            {
                port = Integer.parseInt(val);
            }
            catch (NumberFormatException ne) {
                if (debug)
                    dprint("caught exception while reading listener port number "+ne);
                port = 0;
            }
        }
        return port;
    }

    protected ThreadPool getThreadPool() {
        // Throws instead of returning null, so callers never receive a missing pool. The message
        // text comes from the resource key.
        if (fThreadPool == null) {
            NullPointerException nullThrowable = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "getThreadPool:787",
                                  nullThrowable.toString());
            }
            throw nullThrowable;
        }
        else {
            synchronized(fThreadPoolKey) {
                return fThreadPool;
            }
        }
    }

    protected void setThreadPool(ThreadPool threadPool) {
        if (threadPool == null) {
            NullPointerException nullThrowable = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "setThreadPool:810",
                                  nullThrowable.toString());
            }
            throw nullThrowable;
        }
        else {
            synchronized(fThreadPoolKey) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "setThreadPool:817",
                                      "Setting ThreadPool plugin={0}",
                                       threadPool);
                }

                // A replaced pool is cleaned up, but setting the same instance again does not
                // clean it. The first call has nothing to clean.
                if (threadPool != fThreadPool && (fThreadPool != null))
                   fThreadPool.cleanup();

                fThreadPool = threadPool;
            }
        }
    }


    public ReaderPool getReaderPool() {
        if (fReaderPool == null) {
            NullPointerException nullThrowable = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "getReaderPool:852",
                                  nullThrowable.toString());

            }

            throw nullThrowable;
        }
        else {
            synchronized(fReaderPoolKey) {
                return fReaderPool;
            }
        }
    }


    protected void setReaderPool(ReaderPool readerPool) {
        if (readerPool == null) {
            NullPointerException nullThrowable = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "setReaderPool:874",
                                  nullThrowable.toString());
            }
            throw nullThrowable;
        }
        else {
            synchronized(fReaderPoolKey) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "setReaderPool:881",
                                      "Setting ReaderPool plugin={0}",
                                      readerPool);
                }
                // Unlike setThreadPool, a previous reader pool is not cleaned up when it is
                // replaced.
                fReaderPool = readerPool;
            }
        }
    }


    protected void setTransport(Transport transport)
    {
        if (transport == null) {
            NullPointerException nullThrowable = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "setTransport:917",
                                  nullThrowable.toString());
            }
            throw nullThrowable;
        }
        else {
            synchronized(fTransportKey) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "setTransport:925",
                                      "Setting Transport plugin",
                                                      transport);
                }
                // The transport is held by the transport manager, not by a field of this class.
                // fTransportKey only serializes the calls.
                getTransportManager().setTransport(transport);
            }
        }
    }


    /**
    * Returns the WLM plugin if it has been selected
    */
    public WLMPlugin getWLMPlugin()
    {
        // A null result is not cached, so the registry is asked again on each call until the
        // plugin exists. Before orbParameters creates the registry, this returns null.
        if (fWLMPlugin == null)
        {
            if (pluginRegistry != null)
                fWLMPlugin = (WLMPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.WLMPlugin");
        }
        return fWLMPlugin;
    }

    /**
    * This routine is used to get an object resolver just in case a
    * plugin needs it.
    */
    protected ObjectResolver getObjectResolver()
    {
        return objectResolver;
    }

    /**
     * Used by servers to register objects with the ORB. Requires an
     * object resolver to be set.
     *
     * @param obj The object to be registered.
     * @param tie The profile used to create the object reference.
     */
    public void register(org.omg.CORBA.Object obj, Profile tie)
    {
        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry( 4100L, this, "register:993", obj.getClass().getName() );

        // objectResolver is set only from the com.ibm.CORBA.ObjectResolver entry of the init
        // Properties. Without it, every register call fails with OBJ_ADAPTER.
        if (objectResolver == null) {
            if ( ORBRas.isTrcLogging ) {
                ORBRas.orbTrcLogger.trace(8208L,
                                  this, "register:999",
                                  com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            }

            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                                  1229126548,
                                  CompletionStatus.COMPLETED_NO);
        }

        try {
            // register uses server subcontract 1, while connect and internalConnect use 0.
            ServerSubcontract serverSub =
                getSubcontractRegistry().getServerSubcontract( 1 );

            serverSub.createObjref(null, obj, tie);
        }
        catch( Exception exception ) {

            ORBRas.orbTrcLogger.exception( 4104L, this, "register:1015", exception );

            // Any failure while creating the reference, including a missing subcontract, is
            // rethrown as OBJ_ADAPTER with COMPLETED_NO.
            throw new OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (1): " + exception.getMessage(),
                1229126539,
                CompletionStatus.COMPLETED_NO );
        }

        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit( 4100L, this, "register:1025" );
    }

    /**
     * Used by servers to register objects with the ORB.
     *
     * @param obj The object to be registered.
     * @param marker The marker to associate with the object to be registered.
     * @param tie The profile used to create the object reference.
     */
    public void register(org.omg.CORBA.Object obj, byte[] marker,
            Profile tie)
    {
        // The byte marker is wrapped in a UserKeyImpl and goes through the UserKey variant, so the
        // same resolver check and subcontract apply.
        register(obj, new UserKeyImpl(marker), tie);
    }

    /**
     * Used by servers to register objects with the ORB. Requires an
     * object resolver to be set.
     *
     * @param obj The object to be registered.
     * @param marker The marker to associate with the object to be registered.
     * @param tie The profile used to create the object reference.
     */
    public void register(org.omg.CORBA.Object obj, UserKey marker,
            Profile tie)
    {
        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry( 4100L, this, "register:1054", obj.getClass().getName() );

        if (objectResolver == null) {
            if ( ORBRas.isTrcLogging ) {
                ORBRas.orbTrcLogger.trace(8208L, this, "register:1060",
                                  com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            }

            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                                  1229126549,
                                  CompletionStatus.COMPLETED_NO);
        }

        try {
            ServerSubcontract serverSub =
                getSubcontractRegistry().getServerSubcontract(1);
            // The marker is passed as the reference's key. A null marker makes this the same call
            // as the marker-less register.
            serverSub.createObjref(marker, obj, tie);
        }
        catch( Exception exception ) {

            ORBRas.orbTrcLogger.exception( 4104L, this, "register:1077", exception );

            throw new OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" +
                    exception.getMessage(),
                1229126540,
                CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit( 4100L, this, "register:1087" );
    } // register

    /**
     * Used by servers to unregister objects with the ORB.  This is
     * a synonym for disconnect().
     *
     * @param obj The object to be unregistered.
     */
    public void unregister(org.omg.CORBA.Object obj)
    {
        try
        {
            disconnect(obj);
        } catch(Exception ex) {

            ORBRas.orbTrcLogger.exception( 4104L, this, "unregister:1105", ex );

            // Every failure from disconnect, including an OBJ_ADAPTER, is rewrapped here with
            // COMPLETED_MAYBE.
            throw new OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (3) - unregister() - disconnect call:"
                    + ex.getMessage(),
                1229126541,
                CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
    * Used for applet ORB initialization
    */
    protected void set_parameters(Applet app, Properties props)
    {
        // The flag and the applet must be stored before orbParameters. readProperties picks its
        // sources from isRunningInApplet and reads applet parameters from initApplet.
        isRunningInApplet = true;
        initApplet = app;
        initProps = props;
        if (app != null)
        {
            // The codebase host becomes the default bootstrap host in checkAppletPropertyDefaults.
            appletHost = app.getCodeBase().getHost();
            appletCodeBase = app.getCodeBase();
        }
        orbParameters(null, app, props);
    }

    /**
    * Used for app ORB initialization
    */
    protected void set_parameters(String args[], Properties props)
    {
        isRunningInApplet = false;
        // readProperties reads arguments and initProps during orbParameters, so both are stored
        // before it runs.
        arguments = args;
        initProps = props;
        if (props != null) {
            // Uses get rather than getProperty because the value is an object, not a string. A
            // value of another type throws ClassCastException.
            objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");
        }
        orbParameters(args, null, props);

        // Transports are only initialized here when a listener port is configured.
        if( propList.getProperty("com.ibm.CORBA.ListenerPort") != null ) {
            // propList is filled only by orbParameters, so this check must come after it.
            getTransportManager().initTransports();
        }

    }

    /**
    * Used for app and applet ORB initialization.
    * Sequence is:
    *    Construct plugin, interceptor, property and property manager lists
    *    Get plugins and interceptors from files and properties
    *    Parse the ORB properties
    *    Register prereq plugins
    *    Register initial references from the command line and properties
    *    Register user interceptors and associated services
    *    Register user plugins
    */
    protected void orbParameters(String args[], Applet app, Properties props)
    {
        // Store the active environment.
        setState(ACTIVE);

        // Common for application and applet ORB.
        pluginRegistry = new PluginRegistry(this);

        //
        // Get the Interceptor Manager
        //
        interceptorManager = new InterceptorManager(this);

        //
        // Set up data structures for deferred initialization.
        //
        interceptorList = new ArrayList();
        pluginList = new ArrayList();
        // Maps each property name to the single PropertyManager that registered it in
        // readProperties. getProperty and setProperty route through it.
        propManagers = new HashMap();
        orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB) this);
        propList = orbPropMgr.getProperties(); // Make a reference to the set properties.

        //
        // Extract source of interceptors and plugins: file or runtime.
        //
        extractPlugins(interceptorList, pluginList,
                       getSystemPropertyList(), props);

        //
        // Read the properties, definition behavior.
        //
        parseProperties(propList);  // Parse the defined properties.

        //
        // Initialize the buffer pool if needed.
        //
        if ((fragmentSize > 0) &&
            (fragmentSize != CDROutputStream.getDefaultBufferSize()))
        {
            // A separate pool is built only when fragments are on and differ from the stream
            // default. With FragmentSize 0, or equal to the default, bufferPool stays null and
            // getBufferPool returns null.
            bufferPool = new BufferPool("fragBufferPool",
                                        fragmentSize,
                                        outputBufferListSize);
        }

        //
        // Load and run the first group of pre-ordered core ORB plugins.
        //
        initializePrereqPlugins(pluginList);

        //
        // Register the service refs parsed from the command line and props.
        //
        initialReferenceClient.setDefaultRefs(args);
        // Refs from the arguments are set first, then refs from the properties. Both happen after
        // the prereq plugins and before initializeInterceptors, so they are already registered
        // when ORB initializers run.
        initialReferenceClient.setDefaultRefsFromProperties(props);

        //
        // Init the interceptor list.
        //
        initializeInterceptors(interceptorList);

        //
        // Set up the supported POA based initial references.
        //
        initializePOA();

        // Set up the DynAnyFactory
        //
        initializeDynAnyFactory();

        //
        // Load and run the initial set of pre-ordered ORB plugins.
        //
        initializePlugins(pluginList);
    }

    /**
     * Returns the ORB's list of supported property names.
     */
    protected String[] getPropertyNames()
    {
        // Returns a fresh copy, so callers may change the array without touching the manager's
        // list.
        String[] temp = orbPropMgr.getPropertyNames();
        int length = temp.length;
        String[] propNames = new String[length];
        System.arraycopy(temp, 0, propNames, 0, length);
        return propNames;
    }

    //
    // Returns true if the passed command-line argument does not come with
    // a sub-parameter
    //
    protected boolean singleParam(String arg)
    {
        // Every -ORB option here takes a value. Subclasses may return true for options that stand
        // alone, which are then stored with the option itself as the value.
        return false;  // IIOP currently has none.
    }

    //
    // Sets properties defined on the command line -ORB directives.
    //
    protected void findPropertiesFromArgs(Properties defaultProps, String args[], String[] properties)
    {
        // null args, as on the applet path, add nothing.
        if (args == null) {
            return;
        }
        // Each -ORBX value pair is stored under two keys. -ORBInitialHost h1 gives
        // org.omg.CORBA.ORBInitialHost=h1 and com.ibm.CORBA.InitialHost=h1. If an option repeats,
        // the later value wins.
        Properties argsProps = new Properties();
        for (int i = 0;i < args.length; i++)
            if (args[i] != null && args[i].startsWith("-ORB")) {

                // A single parameter is not followed by a value, so it
                // is added to the props with the parameter itself as value
                if ( singleParam(args[i]) ) {

                    // put the property in as a org.omg.CORBA.X
                    String key = "org.omg.CORBA." + args[i].substring(1);
                    argsProps.put(key,args[i]);
                    // also add the property as a com.ibm.CORBA.X
                    key = "com.ibm.CORBA." + args[i].substring(4);
                    argsProps.put(key,args[i]);

                }
                else
                {
                    // A trailing option with no value, or with a null value, is dropped.
                    if (i+1 >= args.length || args[i+1] == null)
                        continue;

                    // put the property in as a org.omg.CORBA.X
                    String key = "org.omg.CORBA." + args[i].substring(1);
                    argsProps.put(key,args[i+1]);
                    // also add the property as a com.ibm.CORBA.X
                    key = "com.ibm.CORBA." +  args[i].substring(4);
                    argsProps.put(key,args[i+1]);

                    i++; // skip the value
                }
            }
        // Copying through findPropertiesFromProperties maps deprecated names and keeps only
        // managed names. The first key above thus reaches com.ibm.CORBA.BootstrapHost.
        findPropertiesFromProperties(defaultProps, argsProps, properties);
    }

    //
    // Sets properties defined via the Applet PARAM directive.
    //
    protected void findPropertiesFromApplet(Properties defaultProps, Applet app, String properties[], String urlProps[])
    {
        // Without an applet, no parameters are read and no URLs are resolved.
        if (app == null)
            return;
        for (int i = 0;i < properties.length; i++)
        {
            String val = app.getParameter(properties[i]);
            if (val == null)
                continue;
            else
                defaultProps.put(properties[i],val);
        }

        // Deprecated names are mapped after all parameters are in, so an old-name parameter fills
        // its new name only when the new one is unset.
        checkForDeprecatedProperties(defaultProps);

        for (int i = 0;i < urlProps.length; i++)
        {
            // Relative values of URL-valued properties are resolved against the applet's document
            // base, giving an absolute URL.
            String val = defaultProps.getProperty(urlProps[i]);
            if (val == null)
                continue;
            else
                try
                {
                    // A value that cannot form a URL is left as given.
                    URL url = new URL(app.getDocumentBase(), val);
                    defaultProps.put(urlProps[i],url.toExternalForm());
                }
                catch (MalformedURLException exc)
                {
                }
        }
    }

    //
    // Gets the specified system property.
    //
    private static String getSystemProperty( final String property )
    {
        // Runs privileged so that reading java.home and user.home relies on this code's own
        // permissions.
        return (String) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty( property );
                }
            }
        );
    }

    //
    // Gets the system property list.
    //
    private static Properties getSystemPropertyList()
    {
        return (Properties) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperties();
                }
            }
        );
    }

    /**
    * Registers the manager for the given properties and reads their
    * values from the property files and the runtime sources.
    */
    protected Properties readProperties(PropertyManager manager,
                                        String[] remProps, String[] urlProps)
    {
        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.entry( 4100L, this, "readProperties:1407", manager.getClass().getName() );
        }

        Properties defaultProps = new Properties();

        // An empty string array is acceptable.
        if (remProps == null || remProps.length == 0) {
            // This returns before the null check, so a null manager is accepted when it manages no
            // properties.
            return defaultProps;
        }

        if (manager == null) {
            throw new BAD_PARAM("PropertyManager is null",
                                1229124129,
                                CompletionStatus.COMPLETED_NO);
        }

        //
        // Register the properties managed by this mgr.
        //
        for (int ii = 0, len = remProps.length; ii < len; ii++) {
            // A property name can have only one manager, and a second claim throws BAD_PARAM.
            // Names registered earlier in this loop stay registered when that happens.
            if (propManagers.containsKey(remProps[ii])) {
                throw new BAD_PARAM("Invalid property name: "
                                    + remProps[ii]
                                    + " already managed by " + propManagers.get(remProps[ii]),
                                    1229124130,
                                    CompletionStatus.COMPLETED_NO);
            }
            propManagers.put(remProps[ii], manager);
        }

        // The same orb.properties file name is read from the JRE lib directory and from the user's
        // home directory.
        String propHome = Constants.orb_properties;
        String propName = System.getProperty("java.home") +
            File.separator + "lib" + File.separator + propHome;
        String userProp = System.getProperty("user.home") +
            File.separator + Constants.orb_properties;

        // Sources are applied in order and each overwrites the ones before it: the JRE lib file,
        // the user home file, system properties, the init Properties, then command-line arguments.
        // Applets skip system properties and apply applet parameters last.
        if (!isRunningInApplet) {
            findPropertiesFromProperties(defaultProps, getPropertiesFromFile(propName), remProps);
            findPropertiesFromProperties(defaultProps, getPropertiesFromFile(userProp), remProps);
            findORBPropertiesFromSystem(defaultProps, remProps);
            findPropertiesFromProperties(defaultProps, initProps, remProps);
            findPropertiesFromArgs(defaultProps, arguments, remProps);
        } else {
            findPropertiesFromProperties(defaultProps, getPropertiesFromFile(propName), remProps);
            findPropertiesFromProperties(defaultProps, getPropertiesFromFile(userProp), remProps);
            findPropertiesFromProperties(defaultProps, initProps, remProps);
            findPropertiesFromApplet(defaultProps, initApplet, remProps, urlProps);
        }

        if ( ORBRas.isTrcLogging ) {
            // Every space becomes a newline, which puts each entry on its own line in the trace.
            ORBRas.orbTrcLogger.exit( 4100L, this, "readProperties:1460",
                              (defaultProps.toString()).replace(' ',
                                                  '\n'));
        }

        return defaultProps;
    }

    //
    // Get properties from a property file.
    //
    private Properties getPropertiesFromFile(final String file) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getPropertiesFromFile:1471", "file: " + file);
        }

        // Runs with this code's own permissions. A missing file gives an empty Properties. Any
        // other failure is logged and whatever load had read is returned, so no exception leaves
        // this method.
        Properties nfo = (Properties) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    //
                    // Open the file and get all of the defined props.
                    //
                    final Properties nfo = new Properties();
                    try {
                        File propFile = new File(file);
                        if (!propFile.exists()) {
                            return nfo;
                        }
                        // is and fs are the same stream. On success it is closed once and a close
                        // error reaches the outer catch. If load fails, close errors are ignored
                        // so that the load exception is the one logged.
                        final FileInputStream fs = new FileInputStream(propFile);
                        boolean resourceException = true;
                        try {
                            final InputStream is = fs;
                            boolean propertyException = true;
                            try {
                                nfo.load(is);
                                propertyException = false;
                            } finally {
                                if (propertyException) {
                                    try {
                                        is.close();
                                    } catch (IOException exc) {
                                    }
                                } else {
                                    is.close();
                                }
                            }
                            resourceException = false;
                        } finally {
                            if (resourceException) {
                                try {
                                    fs.close();
                                } catch (IOException exc) {
                                }
                            }
                        }
                   } catch (Exception exc) {
                       // Here this is the anonymous PrivilegedAction, not the ORB.
                       ORBRas.orbTrcLogger.exception( 4104L, this, "getPropertiesFromFile:1503", exc );
                    }
                    return nfo;
                }
            }
        );

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "getPropertiesFromFile:1515", "file successfully read");
        }

        return nfo;
    }

    private void findORBPropertiesFromSystem(Properties defaultProps, String[] properties)
    {
        // Only managed names are copied. The deprecated mapping then runs on the result, so an old
        // name reaches its new name only if the old name is managed too.
        for (int i = 0; i < properties.length; i++) {
            String val = System.getProperty(properties[i]);
            if (val != null)
            {
                defaultProps.put(properties[i],val);
            }
        }

        //
        // Check all the deprecated properties.
        //
        checkForDeprecatedProperties(defaultProps);
    }

    protected void findPropertiesFromProperties(Properties defaultProps, Properties props, String[] properties)
    {
        // A null source, such as absent init Properties, adds nothing.
        if (props == null)
            return;

        //
        // copy from props to defaultProps
        //

        //
        // Check all the deprecated properties first.
        //
        checkForDeprecatedProperties(props);

        // The deprecated mapping above writes new-name keys into the caller's props object, such
        // as the init Properties, before anything is copied.
        for (int i = 0; i < properties.length; i++) {
            String val = props.getProperty(properties[i]);
            if (val != null && val instanceof String) {
                defaultProps.put(properties[i],val);
            }
        }
    }

    //
    // Extract the two kinds of plugins that we support: interceptors, plugins.
    //
    protected void extractPlugins(final List clsNfos, final List plugins, Properties sprops, Properties anprops)
    {
        // Plugins come from the same two files plus system and init Properties. The first source
        // that names a class fixes its place in the list.
        String propName = getSystemProperty("java.home") +
            File.separator + "lib" + File.separator + Constants.orb_properties;
        String userProp = getSystemProperty("user.home") + File.separator + Constants.orb_properties;

        //
        // Get the orb props in the JRE lib directory.
        //
        extractPlugins(clsNfos, plugins, getPropertiesFromFile(propName));

        //
        // Get the orb props in the user directory.
        //
        extractPlugins(clsNfos, plugins, getPropertiesFromFile(userProp));

        //
        // Get the orb props in system props.
        //
        extractPlugins(clsNfos, plugins, sprops);

        //
        // Get the orb props in passed in props.
        //
        extractPlugins(clsNfos, plugins, anprops);
    }

    //
    // Extract the two kinds of plugins that we support: interceptors, plugins.
    //
    protected void extractPlugins(final List clsNfos, final List plugins, Properties props) {

        if (props == null)
            return;

        //
        // Check all of the property entries for the two
        // types of plugins that will be supported.
        //
        Enumeration propertyNames = props.propertyNames();
        while (propertyNames.hasMoreElements()) {

            String element = (String) propertyNames.nextElement();

            //
            // Extract the ORB initializer class names
            //
            if (element.startsWith(INIT_CLASS)) {
                // Only the key name matters. A key of
                // org.omg.PortableInterceptor.ORBInitializerClass.a.b.Init adds a.b.Init, and its
                // value is ignored.
                String clsName = element.substring(INIT_CLASS.length());
                // A bare prefix with nothing after it is ignored, and a class already listed keeps
                // its first position.
                if (clsName.length() > 0)
                    if (clsNfos.contains(clsName)) {
                        if ( ORBRas.isTrcLogging ) {
                            ORBRas.orbTrcLogger.trace(8208L,
                                              this,
                                              "extractPlugins:1597",
                                              "Interceptor: " + clsName
                                              + " skipped, already specified ");
                        }
                    }
                    else {
                        clsNfos.add(clsName);
                    }

            //
            // Extract the IBM Plugin class names
            //
            } else if (element.startsWith(PLUG_CLASS)) {
                String clsName = element.substring(PLUG_CLASS.length());
                if (clsName.length() > 0)
                    if (plugins.contains(clsName)) {
                        if ( ORBRas.isTrcLogging ) {
                            ORBRas.orbTrcLogger.trace(8208L,
                                              this,
                                              "extractPlugins:1609",
                                              "Plugin: " + clsName
                                              + " skipped, already specified ");
                        }
                    }
                    else {
                      plugins.add(clsName);
                    }
            }
        }
    }

    /**
    * Copies the deprecated property to the new property if the
    * new property was not set
    */
    protected void checkForDeprecatedProperty(Properties props, String newProperty, String oldProperty) {

        // An empty new value counts as unset, but an empty old value is still copied. For example,
        // com.sun.CORBA.ORBServerPort=900 with no ListenerPort sets
        // com.ibm.CORBA.ListenerPort=900.
        String val = props.getProperty(newProperty);

        //
        // Only check the old property if the new one is not set.
        //
        if ((val == null) || val.equals("")) {

            val = props.getProperty(oldProperty);

            //
            // If the old property was set we will use it.
            //
            if (val != null)
                props.put(newProperty, val);
        }
    }

    /**
    * Check for deprecated properties and if so convert them to the current
    * property.  This will check ALL properties that used to be supported
    * that have changed names.
    */
    protected void checkForDeprecatedProperties(Properties props) {
        // Each pair maps an older name onto the com.ibm.CORBA name that parseProperties reads. The
        // old key is left in place.
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");
    }

    /**
    * Check properties in environment for having default sets
    */
    protected void checkAppletPropertyDefaults(Properties props)
    {
        // In an applet, the bootstrap host defaults to the codebase host, while an application
        // uses the local address. Empty strings count as unset.
        String val = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (val == null || val.equals(""))
            props.put("com.ibm.CORBA.BootstrapHost", appletHost);
        val = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if (val == null || val.equals(""))
            props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));
        val = props.getProperty("com.ibm.CORBA.LocalHost");
        if (val == null || val.equals(""))
            props.put("com.ibm.CORBA.LocalHost", getLocalHost2());
    }

    /**
    * Check properties in environment for having default sets
    */
    protected void checkApplicationPropertyDefaults(Properties props)
    {
        String val = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (val == null || val.equals(""))
            props.put("com.ibm.CORBA.BootstrapHost", getLocalHost2());
        val = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if (val == null || val.equals(""))
            props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));
        val = props.getProperty("com.ibm.CORBA.LocalHost");
        if (val == null || val.equals("")) {
            props.put("com.ibm.CORBA.LocalHost", getLocalHost2());
        }
    }

    /**
     * Check properties in environment for having default sets.
     */
    protected void checkPropertyDefaults(Properties props)
    {
        if (isRunningInApplet == true) {
            checkAppletPropertyDefaults(props);
        } else {
            checkApplicationPropertyDefaults(props);
        }
    }

    /**
     * Parses the initialized property table.
     */
    protected void parseProperties(Properties props)
    {
        //
        // Set up ORB RAS Manager
        //
        String rasManagerClass = props.getProperty("com.ibm.CORBA.RasManager");
        // RAS must be set up before anything else here, because the debug settings and every later
        // step log through ORBRas.orbTrcLogger, which initializeORBRas creates.
        initializeORBRas(rasManagerClass, isRunningInApplet);

        //
        // Turn debugging on if com.ibm.CORBA.Debug property was set
        //
        if (props.getProperty("com.ibm.CORBA.Debug") != null) {
            // Any value, even an empty one, turns debugging on. The value only chooses which
            // logger.
            setDebug(true);
        }

        //
        // Set the output file of debugging is turned on.
        //
        if (props.getProperty("com.ibm.CORBA.Debug.Output") != null) {
            // Output is routed to the loggers chosen by com.ibm.CORBA.Debug, whether or not
            // debugging is on.
            setDebugFile();
        }

        //
        // Log the versions and check them against what was actually loaded.
        //
        Version.logVersions();
        Version.checkVersions();

        //
        // Set the bootstrap host address value.
        //
        String val = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (val != null) {
            ORBInitialHost = val;
        }

        //
        // Set the bootstrap port number value.
        //
        val = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if (val != null) {
            try {
                // A bad number is logged and leaves both ORBInitialPort and the initial reference
                // client's port unchanged.
                ORBInitialPort = Integer.parseInt(val);
                initialReferenceClient.setInitialServicesPort(ORBInitialPort);
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:1749", exc );
            }
        }

        //
        // Set the local host address value.
        //
        val = props.getProperty("com.ibm.CORBA.LocalHost");
        if (val != null) {
            ORBServerHost = val;
        }

        //
        // Set the local port value.
        //
        val = props.getProperty("com.ibm.CORBA.ListenerPort");
        if (val != null) {
            try {
                // A bad number is logged and ORBServerPort keeps its current value, 0 by default.
                ORBServerPort = Integer.parseInt(val);
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:1766", exc );
            }
        }

        //
        // Set the initial services value.
        //
        val = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (val != null) {
            try {
                // MalformedURLException is an IOException, so a bad URL is logged and no services
                // URL is set.
                URL u = new URL(val);
                initialReferenceClient.setServicesURL(u);
            }
            catch (IOException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:1778", exc );
            }
        }

        //
        // Set the native character code set value. Unknown, UCS-2 and
        // UTF-16 are not allowed and fall back to UTF-8.
        //
        val = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        if (val != null) {
            // An unset property keeps the default charEncoding. wcharEncoding is never changed by
            // parsing.
            charEncoding = CodeSetMapping.mapFromJavaEncoding(val);
            if ((charEncoding == 0) ||
                (charEncoding == 65792) ||
                (charEncoding == 65801))
            {
                if ( ORBRas.isTrcLogging ) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1793",
                                      "Unrecognized ORBCharEncoding specificed: " + val);
                }
                charEncoding = 83951617;
            }
        }

        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1802",
                              "ORB Native Codeset (char) = " +
                              CodeSetMapping.mapToJavaEncoding(charEncoding) +
                              " (" + Integer.toHexString(charEncoding) + ")");

            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1808",
                              "ORB Native Codeset (wchar) = " +
                              CodeSetMapping.mapToJavaEncoding(wcharEncoding) +
                              " (" + Integer.toHexString(wcharEncoding) + ")");
        }

        //
        // Set the default wide character java mapping (UCS-2).
        //
        val = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
        // Only UCS2, in any case, changes wcharDefault. Other values leave it at 0.
        if ((val != null) && val.equalsIgnoreCase("UCS2"))
            wcharDefault = 65792;

        //
        // Set whether or not client-side callbacks are enabled.
        //
        val = props.getProperty("com.ibm.CORBA.enableClientCallbacks");
        // Anything other than exactly true, including TRUE, leaves callbacks off.
        if ((val != null) && val.equals("true")) {
            clientCallback = true;
        } else {
            clientCallback = false;
        }

        //
        // Set whether or not to use locate requests for this ORB.
        //
        val = props.getProperty("com.ibm.CORBA.enableLocateRequest");
        // Only true turns this on. No value turns it back off.
        if ((val != null) && val.equals("true")) {
            useLocateRequest = true;
        }

        //
        // Set whether or not remote requests may invoke local interceptors.
        //
        val = props.getProperty("com.ibm.CORBA.NoLocalInterceptors");
        if ((val != null) && val.equals("true")) {
            noLocalInterceptors = true;  // Default is off.
        }

        //
        // Get the buffer size for this orb, with a minimum of 24.
        //
        val = props.getProperty("com.ibm.CORBA.BufferSize");
        if (val != null) {
            try {
                bufferSize = Integer.parseInt(val);
                // Values below 24 are raised to 24. A bad number keeps the previous size, 2048 by
                // default.
                if (bufferSize < 24) {
                    bufferSize = 24;
                }
            }
            catch (NumberFormatException exc) {
            }
        }

        //
        // Get the fragment size.
        //
        val = props.getProperty("com.ibm.CORBA.FragmentSize");
        if (val != null) {
            try {
                // A bad number keeps 1024, which passes through the rounding below unchanged.
                fragmentSize = Integer.parseInt(val);
            }
            catch (NumberFormatException exc) {
            }
        }
        //
        // Round the size down to a multiple of 8 with a minimum of 64
        //
        if (fragmentSize != 0) {
            if (fragmentSize < 64)
                fragmentSize = 64;
            // Rounds down to a multiple of 8 after the floor of 64 is applied. 1001 becomes 1000,
            // 30 becomes 64, and a negative value also becomes 64. Only an exact 0 skips this and
            // keeps the fragment buffer off.
            fragmentSize = 8 * (fragmentSize / 8);
        }

        //
        // Get the max buffer pool size.
        //
        val = props.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
        if (val != null) {
            try {
                // This is not range-checked and is passed to BufferPool as given.
                outputBufferListSize = Integer.parseInt(val);
            }
            catch (NumberFormatException exc) {
            }
        }

        //
        // Set the requestRetriesCount value.
        //
        val = props.getProperty("com.ibm.CORBA.requestRetriesCount");
        if (val != null) {
            try {
                // Clamped to 1..10. A bad number is logged and keeps 1.
                requestRetriesCount = Integer.parseInt(val);
                if (requestRetriesCount < 1) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1899",
                                          "requestRetriesCount was " + requestRetriesCount +
                                          "; set to 1");
                    }
                    requestRetriesCount = 1;
                }
                if (requestRetriesCount > MAX_RETRY_COUNT) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1908",
                                          "requestRetriesCount was " + requestRetriesCount +
                                          "; set to " + MAX_RETRY_COUNT);
                    }
                    requestRetriesCount = MAX_RETRY_COUNT;
                }
            } catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:1916", exc );
            }
        }

        //
        // Set the requestRetriesDelay value.
        //
        val = props.getProperty("com.ibm.CORBA.requestRetriesDelay");
        if (val != null) {
            try {
                // Clamped to 0..60000. Bad input is logged and keeps 0.
                requestRetriesDelay = Integer.parseInt(val);
                if (requestRetriesDelay < 0) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1930",
                                          "requestRetriesDelay was " + requestRetriesDelay +
                                          "; set to 0");
                    }
                    requestRetriesDelay = 0;
                }
                if (requestRetriesDelay > MAX_RETRY_DELAY) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1939",
                                          "requestRetriesDelay was " + requestRetriesDelay +
                                          "; set to " + MAX_RETRY_DELAY);
                    }
                    requestRetriesDelay = MAX_RETRY_DELAY;
                }
            } catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:1947", exc );
            }
        }

        //
        // Set the request timeout in milliseconds.
        // The maximum time allowed is 300 seconds.
        //
        val = props.getProperty("com.ibm.CORBA.RequestTimeout");
        if (val != null) {
            try {
                // The property is in seconds and is stored in milliseconds. 30 becomes 30000,
                // anything over 300 is cut to 300000, and negatives become 0, which means no
                // timeout.
                requestTimeout = 1000 * Integer.parseInt(val);
                if (requestTimeout < 0) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1963",
                                          "requestTimeout was " + requestTimeout +
                                          "; set to 0");
                    }
                    requestTimeout = 0;
                }
                if (requestTimeout > MAX_REQUEST_TIMEOUT) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1972",
                                          "requestTimeout was " + requestTimeout +
                                          "; set to " + MAX_REQUEST_TIMEOUT);
                    }
                    requestTimeout = MAX_REQUEST_TIMEOUT;
                }
            } catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:1980", exc );
            }
        }

        //
        // Set the locate request timeout in milliseconds.
        // The maximum time allowed is 300 seconds.
        //
        val = props.getProperty("com.ibm.CORBA.LocateRequestTimeout");
        if (val != null) {
            try {
                // Same conversion as RequestTimeout: seconds in, milliseconds stored, capped at
                // 300000 and floored at 0.
                locateRequestTimeout = 1000 * Integer.parseInt(val);
                if (locateRequestTimeout < 0) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1994",
                                          "locateRequestTimeout was " + locateRequestTimeout +
                                          "; set to 0");
                    }
                    locateRequestTimeout = 0;
                }
                if (locateRequestTimeout > MAX_LOCATE_REQUEST_TIMEOUT) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2003",
                                          "locateRequestTimeout was " + locateRequestTimeout +
                                          "; set to " + MAX_LOCATE_REQUEST_TIMEOUT);
                    }
                    locateRequestTimeout = MAX_LOCATE_REQUEST_TIMEOUT;
                }
            } catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2011", exc );
            }
        }

        //
        // Fragment timeout is in milliseconds
        //
        val = props.getProperty("com.ibm.CORBA.FragmentTimeout");
        if (val != null) {
            try {
                // Seconds are stored as milliseconds. A negative value restores the default 300 s
                // instead of turning the timeout off as the request timeouts do. 0 is kept and
                // means no timeout, and anything above 600 s is capped.
                fragmentTimeout = 1000 * Integer.parseInt(val);
                if (fragmentTimeout < 0) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2027",
                                          "fragmentTimeout was " + (fragmentTimeout / 1000) +
                                          "; set to " + (DEFAULT_FRAGMENT_TIMEOUT / 1000) + " s");
                    }
                    fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
                }
                if (fragmentTimeout > MAX_FRAGMENT_TIMEOUT) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2036",
                                          "fragmentTimeout was " + (fragmentTimeout / 1000) +
                                          "; set to " + (MAX_FRAGMENT_TIMEOUT / 1000) + " s");
                    }
                    fragmentTimeout = MAX_FRAGMENT_TIMEOUT;
                }
            } catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2044", exc );
            }
        }

        //
        // Set the server id (not used in applets).
        //
        val = props.getProperty("com.ibm.CORBA.ServerId");
        if ((val != null) && (!isRunningInApplet)) {
            try {
                serverId = Integer.parseInt(val);
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2059", exc );
            }
        }

        //
        // Set high and low water mark, for connection cache.
        //
        String mark = null;
        // Both marks are reset to their defaults on every parse, before the properties are
        // applied.
        highWaterMark = DEFAULT_HIGH_WATER_MARK;
        lowWaterMark = DEFAULT_LOW_WATER_MARK;
        try {
            mark = props.getProperty("com.ibm.CORBA.MaxOpenConnections");
            if (mark != null && (!mark.equals(""))) {
                int value = (new Integer(mark)).intValue();
                // Only values above 10 are taken. A value of 10 or less, an empty value or bad
                // input leaves the high mark at 240.
                if (value > MIN_HIGH_WATER_MARK) {
                    highWaterMark = value;
                }
            }
        } catch (NumberFormatException exc) {
            ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2078", exc );
        }

        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2084",
                              "The value of the property " +
                              "com.ibm.CORBA.MaxOpenConnections" +
                              "\" is " +
                              mark + " The highWaterMark has been set to "
                              + highWaterMark);
        }

        try {
            mark = props.getProperty("com.ibm.CORBA.MinOpenConnections");
            // MinOpenConnections counts only when it is positive.
            if (mark != null && (!mark.equals(""))) {
                int value = (new Integer(mark)).intValue();
                if (value > 0) {
                    lowWaterMark = value;
                }
            }
            // Just in case MinOpenConnections > MaxOpenConnections
            if (lowWaterMark >= highWaterMark - MIN_HIGH_LOW_DELTA) {
                // Low stays at least 5 below high. MaxOpenConnections 20 on its own gives low 15,
                // because the default 100 is too large. With the default high of 240, a
                // MinOpenConnections of 300 becomes 235.
                lowWaterMark = highWaterMark - MIN_HIGH_LOW_DELTA;
            }
        } catch (NumberFormatException exc) {
            ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2106", exc );
        }
        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2112",
                              "The value of the property " +
                              "\"" +
                              "com.ibm.CORBA.MinOpenConnections" +
                              "\" is " +
                              mark + " The lowWaterMark has been set to " +
                              lowWaterMark);
        }

        //
        // Set queue depth for Server Sockets.
        //
        val = props.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
        if (val != null) {
            try {
                queueDepth = Integer.parseInt(val);
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2129", exc );
            }
            // Any value given is raised to at least 50. An unparsable value leaves queueDepth at
            // 0, so it is raised to 50 as well. When the property is unset, queueDepth stays 0.
            if (queueDepth < MIN_SOCKET_QUEUE_DEPTH) {
                queueDepth = MIN_SOCKET_QUEUE_DEPTH;
            }
            if ( ORBRas.isTrcLogging ) {
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2136",
                                  "ServerSocketQueueDepth is " + val +
                                  ". Value set to " + queueDepth);
            }
        }

        //
        // Set addressing disposition
        //
        val = props.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
        if (val != null) {
            try {
                addressingDisposition = Short.parseShort(val);
                // Values outside 0 to 2 fall back to 0. A bad number is logged and keeps the
                // previous value.
                if (addressingDisposition < 0 || addressingDisposition > 2) {
                    addressingDisposition = 0;
                }
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2152", exc );
            }
            if ( ORBRas.isTrcLogging ) {
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties2157",
                                  "AddressingDisposition is " + val +
                                  ". Value set to " + addressingDisposition);
            }
        }

        //
        // Set SendingContext.sendingContextRuntime support
        //
        val = props.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
        // Unset means supported. Any value other than true, compared without case, turns it off.
        cbSupported = (val == null) ? true : Boolean.valueOf(val).booleanValue();


        //
        // Set ThreadPool.IsGrowable
        //
        val = props.getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");
        if (val != null) {

            // An empty value counts as true. Any value other than true, false or empty becomes
            // false and is logged without the isTrcLogging check.
            if (val.equals("true") || val.equals("")) {
                tpIsGrowable = true;
                if ( ORBRas.isTrcLogging ) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2175",
                                      "The value of the property " +
                                      "com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable +
                                      ".");
                }
            }
            else if (val.equals("false")) {
                tpIsGrowable = false;
                if ( ORBRas.isTrcLogging ) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2186",
                                      "The value of the property " +
                                      "com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable +
                                      ".");
                }
            }
            else {
                //
                // Not an allowed value, set value to false
                //
                tpIsGrowable = false;
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2196",
                                  "Invalid value '" + val + "' specified for " +
                                  "com.ibm.CORBA.ThreadPool.IsGrowable. Property " +
                                  "has been set to false.");
            }
        }

        //
        // Set ThreadPool.MaximumSize
        //
        val = props.getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
        if (val != null) {
            try {
                // IsGrowable is parsed first, so this check sees its final value: 0 is refused
                // only for a fixed-size pool. Refused and negative values keep the current
                // maximum, Integer.MAX_VALUE by default.
                int maxSize = Integer.parseInt(val);
                //
                // Check to make sure MaximumSize is not 0 when IsGrowable is false
                //
                if (maxSize == 0 && tpIsGrowable == false) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2210",
                                      "Property " +
                                      "com.ibm.CORBA.ThreadPool.MaximumSize" +
                                      " cannot be set to " + val + " when property " +
                                      "com.ibm.CORBA.ThreadPool.IsGrowable is set to false." +
                                      " Property has been set to the default value (" +
                                      tpMaxSize + ").");
                }
                else if (maxSize < 0) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2220",
                                      "Invalid value '" + val + "' specified for " +
                                      "com.ibm.CORBA.ThreadPool.MaximumSize. Property " +
                                      "has been set to the default value (" + tpMaxSize +
                                      ").");

                }
                else { //maxSize >= 0
                    tpMaxSize = maxSize;
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2232",
                                          "The value of the property " +
                                          "com.ibm.CORBA.ThreadPool.MaximumSize" +
                                          " is " + val + ".");
                    }
                }
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2241", exc );
            }
        }

        //
        // Set ThreadPool.MinimumSize
        //
        val = props.getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");
        if (val != null) {
            try {
                int minSize = Integer.parseInt(val);
                // MaximumSize is parsed before this, so the cap uses its final value. With
                // MaximumSize 5, a MinimumSize of 8 gives 5. A negative value keeps the current
                // minimum, 1 by default.
                if (minSize > tpMaxSize) {
                    // minSize cannot be larger than MaximumSize
                    //
                    tpMinSize = tpMaxSize;
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2253",
                                      "Value of property "
                                      + "com.ibm.CORBA.MinimumSize"
                                      + " cannot be " + val + " as this is larger than property "
                                      + "com.ibm.CORBA.MaximumSize. "
                                      + "Property has been set to MaximumSize (" +
                                      tpMaxSize + ").");
                }
                else if (minSize < 0) {

                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2262",
                                      "Invalid value '" + val + "' specified for " +
                                      "com.ibm.CORBA.ThreadPool.MinimumSize. Property " +
                                      "has been set to the default value (" + tpMinSize +
                                      ").");
                }
                else { // minSize <= tpMaxSize && minSize >= 0
                    tpMinSize = minSize;
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2273",
                                          "The value of the property " +
                                          "com.ibm.CORBA.ThreadPool.MinimumSize" +
                                          " is " + val + ".");
                    }
                }
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2282", exc );
            }
        }

        //
        // Set ThreadPool.InactivityTimeout as specified by property.
        //
        val = props.getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");
        if (val != null) {
            try {
                // -1 is accepted and is also the default. Anything below -1 keeps the current
                // value.
                long timeoutVal = Long.parseLong(val);
                if (timeoutVal < -1) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2294",
                                      "Invalid value '" + val + "' specified for " +
                                      "com.ibm.CORBA.ThreadPool.InactivityTimout. Property " +
                                      "has been set to the default value (" + tpTimeOut
                                      + ").");
                }
                else {
                    tpTimeOut = timeoutVal;
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2306",
                                          "The value of the property " +
                                          "com.ibm.CORBA.ThreadPool.InactivityTimeout" +
                                          " is " + val + ".");
                    }
                }
            }
            catch (NumberFormatException exc) {
                 ORBRas.orbTrcLogger.exception( 4104L, this, "parseProperties:2315", exc );
            }
        }

    }

    protected String getORBInitialHost()
    {
        return ORBInitialHost;
    }

    protected int getORBInitialPort()
    {
        return ORBInitialPort;
    }

    protected int getCharEncoding()
    {
        return charEncoding;
    }

    protected int getWCharEncoding()
    {
        return wcharEncoding;
    }

    protected int getWCharDefault()
    {
        return wcharDefault;
    }

    public String getORBServerHost()
    {
        return ORBServerHost;
    }

    protected int getBufferSize()
    {
        return bufferSize;
    }

    public boolean getClientCallback()
    {
        return clientCallback;
    }

    protected int getFragmentSize()
    {
        return fragmentSize;
    }

    public BufferPool getBufferPool()
    {
        return bufferPool;
    }

    protected int getSocketQueueDepth()
    {
        return queueDepth;
    }

    protected String getAppletHost()
    {
        return appletHost;
    }

    protected URL getAppletCodeBase()
    {
        return appletCodeBase;
    }

    public OutputStream create_output_stream()
    {
        checkState();
        return newOutputStream();
    }

    /**
     * Extended partner version sent in the partner version context. Changing it through
     * setPartnerExtended drops the cached context.
     */
    private short extendedVersionId = 0;

    protected void setPartnerExtended(short ver)
    {
        extendedVersionId = ver;
        // Clearing the cache forces getPartnerServiceCtx to rebuild with the new value.
        partnerVersionCtx = null;
    }

    public short getPartnerExtended()
    {
        return extendedVersionId;
    }

    public int getPartnerVersion()
    {
        return 319815685;
    }

    private ServiceContext partnerVersionCtx = null;

    protected ServiceContext getPartnerServiceCtx()
    {
        // Built once and reused until setPartnerExtended clears it. The layout is the endian flag,
        // the extended version as a ushort, then getPartnerVersion as a ulong.
        if (partnerVersionCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream versionOut = newOutputStream();
            versionOut.putEndian();
            versionOut.write_ushort(getPartnerExtended());
            versionOut.write_ulong(getPartnerVersion());
            partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874,
                                      versionOut.toByteArray());
            // The bytes are captured before the stream's buffer is released.
            versionOut.releaseBuffer();
        }
        return partnerVersionCtx;
    }

    private CodeSetComponentInfo nativeCodeset = null;

    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        // Built from the char and wchar code sets on first use. parseProperties has already set
        // charEncoding by then, but later changes to it do not reach this cached value.
        if (nativeCodeset == null) {
            nativeCodeset =
                new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(),
                                 getWCharEncoding());
        }
        return nativeCodeset;
    }

    private ServiceContext streamFormatCtx = null;

    protected ServiceContext getStreamFormatVersionCtx()
    {
        // Built once and never reset: an endian flag followed by the single octet 2, under context
        // id 17.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream formatVersionOut = newOutputStream();
            formatVersionOut.putEndian();
            formatVersionOut.write_octet(
                (byte)2);
            streamFormatCtx =
                new com.ibm.rmi.ServiceContext(
                    17,
                    formatVersionOut.toByteArray());
            formatVersionOut.releaseBuffer();
        }
        return streamFormatCtx;
    }

    protected String[] getArguments()
    {
        return arguments;
    }

    public Current get_current()
    {
        throw new NO_IMPLEMENT(
            "get_current() not implemented",
            1229125922,
            CompletionStatus.COMPLETED_NO);
    }

    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getLocateRequestTimeout() {
        return locateRequestTimeout;
    }

    public int getFragmentTimeout() {
        return fragmentTimeout;
    }

    public boolean getLocateRequest() {
        return useLocateRequest;
    }

    public boolean noLocalInterceptors() {
        return noLocalInterceptors;
    }

    public boolean getCbSupported() {
        return cbSupported;
    }

    public int getHighWaterMark() {
        return highWaterMark;
    }

    public int getLowWaterMark() {
        return lowWaterMark;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    /**
     * Not range-checked, unlike the property, which only allows 0 to 2.
     */
    public void setAddressingDisposition(short addressingDisposition) {
        this.addressingDisposition = addressingDisposition;
    }

    public int getThreadPoolMaxSize() {
        return tpMaxSize;
    }

    public int getThreadPoolMinSize() {
        return tpMinSize;
    }

    /**
     * The ThreadPool inactivity timeout.
     *
     * @return The ThreadPool timeout value.
     */
    public long getThreadPoolTimeOut() {
        return tpTimeOut;
    }

    /**
     * Specifies if the ThreadPool can grow in size.
     *
     * @return Whether or not ThreadPool can grow in size.
     */
    public boolean getThreadPoolIsGrowable() {
        return tpIsGrowable;
    }

    public NVList create_list( int count )
    {
        checkState();
        return new NVListImpl( this, count );
    }

    public NVList create_operation_list(org.omg.CORBA.Object oper)
    {
        throw new NO_IMPLEMENT(
            "create_operation_list() not implemented",
            1229125924,
            CompletionStatus.COMPLETED_NO);
    }

    public NamedValue create_named_value( String name, Any value, int flags )
    {
        checkState();
        return new NamedValueImpl( this, name, value, flags );
    }

    public ExceptionList create_exception_list()
    {
        checkState();
        return new ExceptionListImpl();
    }

    public ContextList create_context_list()
    {
        checkState();
        return new ContextListImpl( this );
    }

    public Context get_default_context()
    {
        throw new NO_IMPLEMENT(
            "get_default_context() not implemented",
            1229125926,
            CompletionStatus.COMPLETED_NO);
    }

    public Environment create_environment()
    {
        checkState();
        return new EnvironmentImpl();
    }

    public void send_multiple_requests_oneway( Request[] reqs )
    {
        checkState();
        for (int i = 0; i < reqs.length; i++)
            reqs[i].send_oneway();
    }

    public void send_multiple_requests_deferred( Request[] reqs )
    {
        checkState();

        // All requests are listed before any thread starts, so a reply that arrives at once still
        // finds its request in _dynamicRequests.
        for (int i = 0; i < reqs.length; i++)
            _dynamicRequests.addElement(reqs[i]);

        // Each request gets its own new thread.
        for (int i = 0; i < reqs.length; i++)
        {   AsynchInvoke ainvoke = new AsynchInvoke(this, (RequestImpl)reqs[i], true);
            (new Thread(ainvoke)).start();
        }
    }

    public boolean poll_next_response()
    {
        checkState();
        // This only checks. A ready request stays in the list until get_next_response takes it.
        Enumeration enm = _dynamicRequests.elements();
        while (enm.hasMoreElements())
        {
            Request req = (Request)enm.nextElement();
            if (req.poll_response()) return true;
        }
        return false;
    }

    public Request get_next_response()
                                   throws WrongTransaction
    {
        checkState();

        // Loops until some listed request has a response. With no deferred requests outstanding,
        // this waits for a notifyResponse signal and then polls again.
        while (true)
        {
            synchronized (_dynamicRequests)
            {
                Enumeration enm = _dynamicRequests.elements();
                while (enm.hasMoreElements())
                {
                    Request req = (Request)enm.nextElement();
                    if (req.poll_response())
                    {
                        // get_response runs before removal, so the returned request already holds
                        // its result.
                        req.get_response();
                        _dynamicRequests.removeElement(req);
                        return req;
                    }
                } // while (enm.hasMoreElements())
            } // synchronized (_dynamicRequests)

            synchronized (_svResponseReceived)
            {
                while (!_svResponseReceived.value()) // Sync started after last poll
                {
                    // An interrupt is ignored and the wait resumes.
                    try     { _svResponseReceived.wait(); }
                    catch (InterruptedException ex) {}
                }
                _svResponseReceived.reset();
            } // synchronized (_svResponseReceived)
        } // while (true)
    }

    // Called when a asynchronous request receives a response:
    // sets _svResponseReceived and wakes up a thread in get_next_response
    synchronized void notifyResponse()
    {
        synchronized (_svResponseReceived) {
        _svResponseReceived.set(); // Must happen before notify()
        _svResponseReceived.notify();
        }
    }

    /**
    * Take an object and create an IOR for it
    */
    public IOR objectToIOR(org.omg.CORBA.Object ref)
    {

        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.entry( 4100L, this, "objectToIOR:2828", ref == null ? null : ref.getClass().getName() );
        }

        if( ref == null ) {
            throw new BAD_PARAM( "Cannot create IOR for null object reference",
                                 1229124117,
                                 CompletionStatus.COMPLETED_NO );
        }

        com.ibm.CORBA.iiop.ClientSubcontract subcontract = null;
        // A reference that is not an ObjectImpl fails here with ClassCastException.
        ObjectImpl objImpl = (ObjectImpl)ref;

        try {
            // _get_delegate throws BAD_OPERATION when no delegate is set, which is taken to mean
            // not yet connected.
            subcontract = (com.ibm.CORBA.iiop.ClientSubcontract)objImpl._get_delegate();
        } catch(BAD_OPERATION ex) {
            if ( ORBRas.isTrcLogging ) {
                ORBRas.orbTrcLogger.trace( 8208L, this, "objectToIOR:2847", ex.toString() );
            }
        }

        // The object is not connected yet: connect it first.
        if (subcontract == null) {

            // RMI-IIOP stubs connect through Stub.connect, and other objects go through this ORB's
            // connect. A RemoteException from Stub.connect is only traced.
            if (!(objImpl instanceof Stub)) {
                connect(ref);
            } else {
                try {
                    ((Stub)objImpl).connect(this);
                } catch (RemoteException ex) {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace( 8208L, this, "objectToIOR:2862", ex.toString() );
                    }
                }
            }
            // If connecting left no delegate, this second _get_delegate throws BAD_OPERATION to
            // the caller.
            subcontract = (com.ibm.CORBA.iiop.ClientSubcontract)objImpl._get_delegate();
        }

        IOR objRef = subcontract.marshal();

        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.exit( 4100L, this, "objectToIOR:2874" );
        }

        return objRef;
    }

    /**
    * Take an IOR and create an Object for it
    */
    public org.omg.CORBA.Object IORToObject(IOR ior)
    {
        if (ior == null)
        {
            throw new BAD_PARAM( "Cannot create object from null IOR",
                                 1229124139,
                                 CompletionStatus.COMPLETED_NO );
        }

        // Resolution goes through an IorURL, the same path string_to_object takes for IOR:
        // strings.
        return new IorURL(ior, this).resolve((com.ibm.CORBA.iiop.ORB)this);
    } // IORToObject

    /**
    * This is used to externalize object references to strings.
    * A null reference is externalized as the null IOR.
    *
    * Exceptions:
    *     A MARSHAL exception for the externalization of a local
    *         object reference
    */
    public String object_to_string(org.omg.CORBA.Object ref)
    {
        checkState();

        if (ref != null && ref instanceof LocalObject) {
            throw new MARSHAL( "LocalObjects cannot be externalized with object_to_string",
                               1330446340,
                               CompletionStatus.COMPLETED_NO );
        }

        // A null reference gives the stringified null IOR, not null.
        if (ref == null) {
            return com.ibm.rmi.IOR.NULL.stringify(this);
        } else {
            IOR myior = objectToIOR(ref);
            return myior.stringify();
        }
    }

    /**
    * This is used to internalize a reference from a string.
    * Arguments:
    *      s contains the external form of the object reference
    */
    public org.omg.CORBA.Object string_to_object(String s)
    {
        checkState();
        return createObjectURL(s).resolve((com.ibm.CORBA.iiop.ORB)this);
    }

    public static ObjectURL createObjectURL(String what) {
        return createObjectURL(what, 0);
    }

    // Maximum number of levels of object-URL indirections, to avoid possible
    // infinite recursion.
    private static final int maxObjectURLIterations = 2;

    // Returns an object URL based on the given string.
    private static ObjectURL createObjectURL(String s, int iterationCount)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4100L, thisClassName,
                              "createObjectURL:2943",
                              s, Integer.toString(iterationCount));
        }

        // Depths 0 to 2 are accepted and each URL hop adds 1. A URL whose first line is a URL,
        // whose first line is yet another URL, fails at depth 3, after the third fetch.
        if (iterationCount > maxObjectURLIterations) {
            throw new BAD_PARAM( "Too many ObjectURL indirections",
                                 1330446343,
                                 CompletionStatus.COMPLETED_NO );
        }

        if (s == null) {
            throw new BAD_PARAM( "String is null",
                                 1330446343,
                                 CompletionStatus.COMPLETED_NO );
        }

        // Surrounding whitespace is removed, so a line read from a URL with trailing spaces still
        // matches a prefix.
        s = s.trim();

        ObjectURL objectURL;
        // corbaloc: and corbaname: match in any case, but IOR: must be upper case. Anything else
        // is treated as a URL whose resource holds the reference.
        if (s.length() >= "corbaloc:".length() &&
            "corbaloc:".equalsIgnoreCase(s.substring(0, "corbaloc:".length()))) {
            objectURL = new Corbaloc(s);
        }
        else if (s.length() >= "corbaname:".length() &&
            "corbaname:".equalsIgnoreCase(s.substring(0, "corbaname:".length()))) {
            objectURL = new Corbaname(s);
        } else if (s.startsWith("IOR:")) {
            objectURL = new IorURL(s);
        } else {
            // Otherwise the string is a URL whose first line holds the reference
            URL url;
            try {
                url = new URL(s);

            } catch (MalformedURLException e) {
                ORBRas.orbTrcLogger.exception( 4104L, thisClassName, "createObjectURL:2997", e );
                throw new BAD_PARAM(s + ":" + e.toString(),
                                    1330446346,
                                    CompletionStatus.COMPLETED_NO);
            }

            try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(url.openStream()))) {
                // Only the first line is used. An empty resource gives null, which the recursive
                // call rejects with BAD_PARAM.
                s = reader.readLine();

            } catch (IOException e) {

                ORBRas.orbTrcLogger.exception( 4104L, thisClassName, "createObjectURL:3013", e );

                throw new BAD_PARAM(
                    s + ":" + e.toString(),
                    1330446346,
                    CompletionStatus.COMPLETED_NO);
            }

            objectURL = createObjectURL(s, iterationCount + 1);
        }

        return objectURL;
    }


    /**
    * Connects the given object to the ORB using the server IIOP
    * profile of the transport manager.
    */
    public void connect(org.omg.CORBA.Object ref)
    {
        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.entry( 4100L, this, "connect:3038", ref.getClass().getName() );
        }

        checkState();

        try
        {
            // Server subcontract 0 creates the reference with the transport manager's server IIOP
            // profile. Every failure is rethrown as OBJ_ADAPTER with COMPLETED_NO.
            ServerSubcontract serverSub =
                getSubcontractRegistry().getServerSubcontract( 0 );

            serverSub.createObjref(null, ref, getTransportManager().getServerIIOPProfile()); // null is the "preconstructed objectKey'
        }
        catch( Exception exception )
        {
            ORBRas.orbTrcLogger.exception( 4104L, this, "connect:3050", exception );
            throw new OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" +
                exception.getMessage(),
                1229126543,
                CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.exit( 4100L, this, "connect:3062" );
        }

    } // connect

    /**
     * This method connects an object to the ORB without a profile if the
     * client callback property is enabled. Otherwise it calls connect().
     */
    public void internalConnect(org.omg.CORBA.Object ref)
    {
        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.entry( 4100L, this, "internalConnect:3072", ref.getClass().getName() );
        }

        // With client callbacks on, the reference is created with a null profile instead of the
        // listener's profile. Otherwise this is a plain connect.
        if (clientCallback) {

            try {

                ServerSubcontract serverSub =
                    getSubcontractRegistry().getServerSubcontract( 0 );

                serverSub.createObjref(null, ref, null); // null is the "preconstructed objectKey'
            }
            catch( Exception exception ) {

                ORBRas.orbTrcLogger.exception( 4104L, this, "internalConnect:3094", exception );
                throw new OBJ_ADAPTER(
                    "ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" +
                    exception.getMessage(),
                    1229126544,
                    CompletionStatus.COMPLETED_NO);
            }
        }
        else {
            connect(ref);
            if ( ORBRas.isTrcLogging ) {
                ORBRas.orbTrcLogger.exit( 4100L, this, "internalConnect:3080" );
            }
            return;
        }

        if ( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.exit( 4100L, this, "internalConnect:3105" );
        }
    } // internalConnect

    /**
    * This routine is to used to disconnect a CORBA object.
    *
    * @param ref the object to disconnect.
    */
    public void disconnect(org.omg.CORBA.Object ref)
    {
        checkState();

        // The stub cached for a tie is purged first, even if the disconnect below then fails.
        Utility.purgeStubForTie(ref);

        try
        {
            // A reference with no delegate throws BAD_OPERATION here, and it is caught below as
            // nothing to disconnect.
            com.ibm.CORBA.iiop.ClientSubcontract stubDelegate =
                (com.ibm.CORBA.iiop.ClientSubcontract)((ObjectImpl)ref)._get_delegate();
            // The server subcontract is found by the object key in the reference's IOR, not by a
            // fixed index as in connect.
            ObjectKey objKey =
                        stubDelegate.marshal().getProfile().getObjectKeyObject();
            ServerSubcontract serverSub =
                    getSubcontractRegistry().getServerSubcontract( objKey );
            if (serverSub == null)
                throw new OBJ_ADAPTER(
                    "Couldn't get subcontract for key " + objKey,
                    1229126534,
                    CompletionStatus.COMPLETED_MAYBE);
            serverSub.destroyObjref(ref); // remove from this ORB
        }
        catch (BAD_OPERATION bo) { // no delegate set, nothing to disconnect
        }
        catch (OBJ_ADAPTER oa) {
            // OBJ_ADAPTER, including the one thrown just above, is rethrown unchanged rather than
            // being rewrapped below.
            throw oa;
        }
        catch( Exception exception )
        {

            ORBRas.orbTrcLogger.exception( 4104L, this, "disconnect:3142", exception );

            throw new OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" +
                exception.getMessage(),
                1229126545,
                CompletionStatus.COMPLETED_MAYBE);
        }
    } // disconnect


    //------------------------------------------------------------------------
    //  TypeCode factory methods
    //------------------------------------------------------------------------
    /** Returns the TypeCode of a primitive IDL type.
     * @param kind The kind of the primitive type.
     * @return the primitive TypeCode.
     */
    public TypeCode get_primitive_tc(TCKind kind)
    {
        checkState();
        return TypeCodeImpl.get_primitive_tc( kind );
    }

    /** Create a TypeCode for an IDL struct.
     * @return the newly created TypeCode.
     */
    public TypeCode create_struct_tc(
                        String id,
                        String name,
                        StructMember[] members )
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_struct, id, name, members );
    }

    public TypeCode create_union_tc(
                        String id,
                        String name,
                        TypeCode discriminatorType,
                        UnionMember[] members )
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_union, id, name,
                                 discriminatorType, members );
    }

    /** Create a TypeCode for an enumerated IDL type.
     * @param id the RepositoryId of the enum
     * @param name the name of the enum
     * @param members the list of Enum name Strings
     * @return the newly created TypeCode.
     */
    public TypeCode create_enum_tc(
                        String id,
                        String name,
                        String[] members )
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_enum, id, name, members );
    }

    /** Create a TypeCode for an IDL alias.
     * @param id the RepositoryId of the alias
     * @param name the name of the alias
     * @param original_type The type to which this object is aliased.
     * @return the newly created TypeCode.
     */
    public TypeCode create_alias_tc(
                        String id,
                        String name,
                        TypeCode original_type )
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_alias,
                                 id, name, original_type );
    }

    /** Create a TypeCode for an IDL exception.
     * @param id the RepositoryId of the exception
     * @param name the name of the exception
     * @param members the list of members of the exception
     * @return the newly created TypeCode.
     */
    public TypeCode create_exception_tc(
                        String id,
                        String name,
                        StructMember[] members )
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_except, id, name, members );
    }

    /** Create a TypeCode for an IDL interface.
     * @param id the RepositoryId of the interface
     * @param name the name of the interface
     * @return the newly created TypeCode.
     */
    public TypeCode create_interface_tc(
                        String id,
                        String name )
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_objref, id, name );
    }

    /** Create a TypeCode for an IDL string.
     * @param bound The maximum length of the IDL string, zero if unbounded.
     * @return the newly created TypeCode.
     */
    public TypeCode create_string_tc(int bound)
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_string, bound );
    }

    public TypeCode create_wstring_tc(int bound)
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_wstring, bound );
    }

    /** Create a TypeCode for an IDL sequence.
     * @param bound The maximum length of the sequence, zero if unbounded
     * @param element_type the type of the elements of the sequence
     * @return the newly created TypeCode.
     */
    public TypeCode create_sequence_tc(int bound, TypeCode element_type)
    {
        checkState();
        return new TypeCodeImpl(
            this, TCKind._tk_sequence, bound, element_type );
    }

    /** Create a TypeCode for a recursive IDL sequence.
     * @param bound The maximum length of the sequence, zero if unbounded
     * @return the newly created TypeCode.
     */
    public TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_sequence, bound, offset );
    }

    /** Create a TypeCode for an IDL fixed-length array.
     * @param length the length of the array
     * @param element_type the type of the elements of the array
     * @return the newly created TypeCode.
     */
    public TypeCode create_array_tc(int length, TypeCode element_type)
    {
        checkState();
        return new TypeCodeImpl(
            this, TCKind._tk_array, length, element_type );
    }

    public TypeCode create_native_tc(String id, String name)
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_native, id, name );
    }

    public TypeCode create_abstract_interface_tc(
                        String id, String name )
    {
        checkState();
        return new TypeCodeImpl(
            this, TCKind._tk_abstract_interface, id, name );
    }

    public TypeCode create_fixed_tc(short digits, short scale)
    {
        checkState();
        return new TypeCodeImpl( this, TCKind._tk_fixed, digits, scale );
    }

    public TypeCode create_value_tc(
                        String id,
                        String name,
                        short type_modifier,
                        TypeCode concrete_base,
                        ValueMember[] members)
    {
        checkState();
        // A null concrete base is replaced by a tk_null TypeCode, so the value TypeCode always
        // carries one.
        if (concrete_base == null)
            concrete_base = new TypeCodeImpl( TCKind._tk_null );
        return new TypeCodeImpl( this, TCKind._tk_value, id, name,
                                  type_modifier, concrete_base, members );
    }

    public TypeCode create_recursive_tc(String id)
    {
        checkState();
        return new TypeCodeImpl( this, id );
    }

    public TypeCode create_value_box_tc(
                        String id, String name, TypeCode boxed_type)
    {
        checkState();
        return new TypeCodeImpl(
            this, TCKind._tk_value_box, id, name, boxed_type );
    }

    /**
     * Creates an Any object from the ORB.
     */
    public Any create_any()
    {
        checkState();
        return new AnyImpl( this );
    }

    /**
     * Sets a TypeCode for the TypeCode map.
     */
    public void setTypeCode(String savedId, TypeCodeImpl savedCode) {
        synchronized (ORB.class) {

        // Check if we already have a typeCodeMap; if not, either save
        // this TypeCode or create the map holding both TypeCodes.

        if (typeCodeMap == null) {
            // The first id is kept in the instance fields and no map is made. A second call, even
            // with the same id, creates the 64-slot map shared by all instances of this class,
            // moves the saved pair into it and clears the fields.
            if (this.savedId == null) {
                this.savedId = savedId;
                this.savedCode = savedCode;
                return;
            } else {
                typeCodeMap = new Hashtable(64);
                typeCodeMap.put(this.savedId, this.savedCode);
                this.savedId = null;
                this.savedCode = null;
            }
        }
        // A later put with an existing id replaces the earlier TypeCode.
        typeCodeMap.put(savedId, savedCode);
        }
    }

    /**
     * Gets a TypeCode from the TypeCode map.
     * The map is shared by all ORBs of this class.
     */
    public TypeCodeImpl getTypeCode(String id)
    {

        // Before the map exists, only the single saved id can match.
        if( typeCodeMap==null ) {
            if( savedId==null ) {
                return null;
            } else {
                return id.equals(savedId) ? savedCode : null;
            }
        } else {
            return (TypeCodeImpl) typeCodeMap.get(id);
        }
    }

    /**
    * This operation is used to resolve the initial object references.
    * An InvalidName exception is thrown if the argument is not a valid
    * object ID.
    *
    * @params id, the id of the desired object
    *
    * @returns The object associated with the id.
    */
    public org.omg.CORBA.Object resolve_initial_references(String s) throws InvalidName
    {
        checkState();
        return initialReferenceClient.resolve_initial_references(s);
    }

    /**
    * Resolves an initial reference using the given remote ORB URLs.
    */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String s, String [] interfaces) throws InvalidName
    {
        return initialReferenceClient.resolve_initial_references_remote(s, interfaces);
    }

    /**
    * This operation is used to list the initial services.
    *
    * @returns A list of the initial service names.
    */
    public String[] list_initial_services()
    {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    /**
    * This operation lists the initial services using the given
    * remote ORB URLs.
    * @params interfaces, the list of ORB URLS
    * @returns A list of the initial service names.
    */
    protected String[] list_initial_services_remote(String [] interfaces)
    {
        return initialReferenceClient.list_initial_services_remote(interfaces);
    }

    /**
    * Blocks the calling thread until it is interrupted or
    * shutdownObj is notified.
    */
    public void run()
    {
        checkState();
        // Returns when shutdownObj is notified or the thread is interrupted. An interrupt ends the
        // wait without an exception.
        synchronized( shutdownObj ) {
            try
            {
                shutdownObj.wait();
            } catch (InterruptedException ex) {}
        }
    }

    /**
    * Not implemented.
    */
    public boolean work_pending()
    {
        throw new NO_IMPLEMENT(
            "work_pending() not implemented",
            1229125929,
            CompletionStatus.COMPLETED_NO);
    }

    /**
    * Not implemented.
    */
    public void perform_work()
    {
        throw new NO_IMPLEMENT(
            "perform_work() not implemented",
            1229125930,
            CompletionStatus.COMPLETED_NO);
    }

    /**
     * Register a ValueFactory for a particular repository ID. If this is
     * called more than once with the same repository ID then the previously
     * registered factory is returned. The returned value may be null to
     * signify that this is the first time this repository ID has been
     * registered.
     *
     * @param repositoryId The repository ID to register the ValueFactory for.
     * @param factory The ValueFactory to associate with the repository ID.
     * @exception org.omg.CORBA.BAD_PARAM If repositoryId or factory is null.
     * @return A previously registered ValueFactory or null.
     */
    public ValueFactory register_value_factory(
        String repositoryId,
        ValueFactory factory)
    {
        // The message names the null argument, and repositoryId is checked first.
        if (repositoryId == null || factory == null)
            throw new BAD_PARAM(
                (repositoryId == null ? "repositoryID" : (repositoryId+":valueFactory"))+" is null",
                1330446337,
                CompletionStatus.COMPLETED_NO);

        // Hashtable.put returns the previous factory for the id, or null on a first registration.
        return (ValueFactory)valueFactoryCache.put(repositoryId, factory);
    }

    /**
     * Unregister a known ValueFactory
     *
     * @param repositoryId The repository ID to unregister the ValueFactory for.
     * @exception org.omg.CORBA.BAD_PARAM If no value factory is associated
     *  with the repositoryId.
     */
    public void unregister_value_factory(String repositoryId)
    {
        // An id that is unknown or already removed throws BAD_PARAM.
        if (valueFactoryCache.remove(repositoryId) == null)
            throw new BAD_PARAM(
                repositoryId+" not in value factory cache",
                1330446337,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Look up the ValueFactory for the given repository ID.
     *
     * @param repositoryId The repository ID to look up.
     * @return The factory associated with the repositoryId.
     */
    public ValueFactory lookup_value_factory(String repositoryId)
    {
        // A registered factory wins. Otherwise Utility.getFactory is asked by repository id, and
        // its MARSHAL becomes BAD_PARAM. Results from getFactory are not added to the cache.
        ValueFactory result = (ValueFactory)valueFactoryCache.get(repositoryId);

        if (result != null)
            return result;

        try {
            return Utility.getFactory(null, null, null, repositoryId);
        } catch (MARSHAL e) {

            ORBRas.orbTrcLogger.exception( 4104L, this, "lookup_value_factory:3634", e );

            throw new BAD_PARAM(
                repositoryId+":"+e.getMessage(),
                1330446337,
                CompletionStatus.COMPLETED_NO);
        }
    }

    // Returns the cached code base IOR for the partner version,
    // creating it on first use.
    protected IOR getServantIOR(PartnerVersion pv )
    {
        // Partners with a major version below 4880 share one code base IOR, and all others share
        // another. Each is created once per ORB, on first request.
        if (pv.getPartnerMajor() < 4880) {
            if(servantIOROld == null)
                servantIOROld = createServantIOR(pv);

            return servantIOROld;
        }
        else {
            if(servantIORNew == null)
                servantIORNew = createServantIOR(pv);

            return servantIORNew;
        }
    }

    // Creates and connects a code base servant for the partner version
    // and returns its IOR.
    private IOR createServantIOR(PartnerVersion pv)
    {
        FVDCodeBaseImpl codeBase = new FVDCodeBaseImpl();

        // The servant takes the version of the first partner that caused its creation, and later
        // partners in the same group reuse that IOR.
        codeBase.setPartnerVersion(pv.getPartnerMajor(), pv.getPartnerMinor());
        codeBase.setPartnerExtended( pv.getPartnerExtended() );
        ObjectImpl impl = new CodeBase_Tie(codeBase);

        connect(impl);

        // connect has just set the delegate on the tie, so this cast and marshal yield its IOR.
        return ((com.ibm.CORBA.iiop.ClientSubcontract)impl._get_delegate()).marshal();
    }


    /**
    * This operation is used to register initial references to
    * services.
    *
    * @params id, the name of the object to add to the list of
    *         initial references,
    *
    * @params obj, object reference.
    */
    protected void register_initial_reference(
        String id,
        org.omg.CORBA.Object obj)
        throws InvalidName
    {
        initialReferenceClient.register_initial_reference(id, obj);
    }

    //
    // ORB Policy Factory Support
    //

    /**
     * Map PolicyFactory(s) to the PolicyType (type)
     */
    private Map policyFactories = Collections.synchronizedMap(new HashMap());

    /**
     * Register a PolicyFactory
     */
    public void register_policy_factory(int type, PolicyFactory pf)
    {
        Integer key = new Integer(type);
        // The map is already synchronized, but containsKey and put must run as one step so that
        // two registrations for one type cannot both pass.
        synchronized(policyFactories)
        {
            if (policyFactories.containsKey(key))
                throw new BAD_INV_ORDER(
                    "A PolicyFactory already exists for PolicyType " + type,
                    1330446348,
                    CompletionStatus.COMPLETED_NO);

            policyFactories.put(key, pf);
        }
    }

    /**
     * Get the PolicyFactory registered for the specified type
     */
    public PolicyFactory get_policy_factory(int type)
    {
        Integer key = new Integer(type);
        return (PolicyFactory)policyFactories.get(key);
    }

    /**
     * Create a Policy for the specified Any and PolicyType
     */
    public Policy create_policy(int type, Any value)
        throws PolicyError
    {
        checkState();
        Integer key = new Integer(type);
        // An unregistered type is reported as PolicyError with reason 0, not as a system
        // exception.
        if (!policyFactories.containsKey(key))
            throw new PolicyError("A PolicyFactory does not exist for PolicyType " + type, (short)0);
        return ((PolicyFactory)policyFactories.get(key)).create_policy(type, value);
    }
    //
    // End of ORB Policy Factory support
    //

    //
    // Interoperable Naming Service support
    //

    private INSRegistry insRegistry = null;

    /**
     * Get the INSRegistry for this ORB
     *
     * @return The INSRegistry
     */
    INSRegistry getINSRegistry()
    {
        // Created on first use and handed to the subcontract registry at the same time. The casts
        // require a com.ibm.rmi.iiop.ORB and a com.ibm.rmi.SubcontractRegistry.
        if (insRegistry == null)
        {
            insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
            ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setINSRegistry(insRegistry);
        }
        return insRegistry;
    }
    //
    // End of INS support
    //

    /**
    * This is used on the local server to get a handle to the plugin
    * that is acting as the PMI server
    *
    * @return The PMI plugin
    */
    public PMIPlugin getPMIServer()
    {
        // As with getWLMPlugin, a missing plugin is looked up again on every call.
        if (pmiServer == null)
        {
            if (pluginRegistry != null)
                pmiServer = (PMIPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.PMIPlugin");
        }
        return pmiServer;
    }

    /**
    * This is used to get a handle to the lsdplugin
    *
    * @return The LSD plugin
    */
    public LSDPlugin getLSDPlugin()
    {
        if (lsdPlugin == null)
        {
            if (pluginRegistry != null)
                lsdPlugin = (LSDPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.LSDPlugin");
        }
        return lsdPlugin;
    }

    /**
    * Allows the application to acquire a specific plugin for this ORB
    *
    * @param id The ID of the plug-in to return
    * @return The plugin, or null if there is no plugin registry
    */
    public Plugin getPlugin(String id)
    {
        checkState();
        if (pluginRegistry == null) {
            return null;
        } else {
            return pluginRegistry.getPlugin(id);
        }
    }

    /**
    * Allows the application to acquire the plug-ins for this ORB that
    * have the specified PlugInID as a prefix to their plugInIDs.
    *
    * @param id The ID of the plug-in to return
    * @return An array of Plugin with the specified id as a subset of
    * their ids.
    */
    public Plugin[] getPlugins(String id)
    {
        checkState();
        if (pluginRegistry == null) {
            return null;
        } else {
            return pluginRegistry.getPlugins(id);
        }
    }

    /**
    * Allows the application to acquire all plugin for this ORB.
    *
    * @return An array of Plugins for this ORB.
    */
    public Plugin[] getPlugins()
    {
        checkState();
        if (pluginRegistry == null) {
            return null;
        } else {
            return pluginRegistry.getPlugins();
        }
    }

    //
    // Holds the ServantObject of the current local proxy invocation
    // for each thread.
    //
    private static ThreadLocal proxyInvoke = new ThreadLocal();


    /**
    * Method used to set the ServantObject.  Handles ThreadLocal.
    */
    public void setProxyInvoke(ServantObject proxy)
    {
        // The ThreadLocal is static, so the value belongs to the thread and is shared by every ORB
        // of this class on that thread.
        proxyInvoke.set(proxy);
    }

    /**
    * Method used to get the ServantObject.  Handles ThreadLocal.
    */
    public ServantObject getProxyInvoke()
    {
        return (ServantObject)proxyInvoke.get();
    }

    /**
    * Method used to clear the ServantObject.  Handles ThreadLocal.
    */
    public void clearProxyInvoke()
    {
        // Sets null rather than removing the entry, and getProxyInvoke then returns null.
        proxyInvoke.set(null);
    }

    /**
    * Method used to get the typeMismatch flag.  Handles ThreadLocal.
    */
    public boolean getCopyObjectProxyFlag()
    {
        boolean value = false;
        // False when no proxy invocation is in progress on this thread.
        ServantObject proxy = (ServantObject)proxyInvoke.get();
        if (proxy != null)
            value = proxy.typeMismatch;
        return value;
    }

    /**
    * Orb state flag used to see if this ORB has been activated
    */
    public static final int NOTREADY  =  0;
    public static final int ACTIVE  =  1;
    public static final int SHUTDOWN  =  2;
    public static final int INACTIVE  =  3;
    public static final int DESTROYED  =  4;

    /**
     * Starts at NOTREADY, so every checkState call fails until orbParameters sets ACTIVE.
     */
    private int orbState = NOTREADY;

    public int getState()
    {
        return orbState;
    }

    protected void setState(int state)
    {
        orbState = state;
    }

    protected void checkState()
    {
        // Only DESTROYED, INACTIVE and NOTREADY throw. SHUTDOWN and unknown values fall through
        // like ACTIVE.
        switch (getState())
        {
        case ACTIVE:
            break;
        case DESTROYED:
            throw new OBJECT_NOT_EXIST(
                "ORB has been destroyed",
                1229126692,
                CompletionStatus.COMPLETED_NO);
        case INACTIVE:
            throw new BAD_INV_ORDER(
                "ORB has been shut down",
                1330446340,
                CompletionStatus.COMPLETED_NO);
        case NOTREADY:
            throw new BAD_INV_ORDER(
                    "ORB has not been initialized",
                    1229123845,
                    CompletionStatus.COMPLETED_NO);
        default:
            break;
        }
    }


    /**
     * Retrieve the Subcontract Registry for this ORB.
     * @return SubcontractRegistry.
     */

    public SubcontractRegistry getSubcontractRegistry()
    {
        return subcontractRegistry;
    }

    protected abstract ClientGIOP getClientGIOP();

    protected abstract CDRInputStream newInputStream(byte buf[], int bufSize);

    protected abstract CDRInputStream newInputStream(
            byte buf[], int bufSize, int GIOPMajor, int GIOPMinor );

    protected abstract CDRInputStream newInputStream(
            byte buf[], int bufSize, boolean littleEndian );

    protected abstract CDRInputStream newInputStream(
            byte buf[], int bufSize, boolean littleEndian,
            int GIOPMajor, int GIOPMinor );

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream( int size, int fragSize );

    private static Class thisClass = ORB.class;

    /**
     * Property-name prefixes. The rest of the key is the class name, and the value is unused.
     */
    private static final java.lang.String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final java.lang.String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    /**
     * Limits applied by parseProperties. The timeout limits are in milliseconds, set from
     * properties given in seconds, so 300000 is 300 s.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_RETRY_DELAY = 60000;
    private static final int MAX_REQUEST_TIMEOUT = 300000;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = 300000;
    private static final int MAX_FRAGMENT_TIMEOUT = 600000;
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000;
    /**
     * Connection cache marks. The high mark must exceed 10, and the low mark is kept at least 5
     * below the high one.
     */
    private static final int DEFAULT_HIGH_WATER_MARK = 240;
    private static final int DEFAULT_LOW_WATER_MARK = 100;
    private static final int MIN_HIGH_WATER_MARK = 10;
    private static final int MIN_HIGH_LOW_DELTA  = 5;
    /**
     * Floor for ServerSocketQueueDepth when that property is given.
     */
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;
}
