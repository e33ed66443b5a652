/*
 * Builds and caches one process-wide PumaManager whose implementation class and settings come from
 * property files on the classpath, and also serves as a JNDI object factory. Both getPumaManager
 * and getPumaManagerWithException fill the same volatile instance field under the synchro lock.
 * Whichever of them runs first therefore fixes the DataSource and configuration that every later
 * caller receives, until reset clears it. Settings are read from defaults.properties beside this
 * class and overlaid by /puma.properties at the classpath root. They are trimmed and passed, with
 * the DataSource, to the configured class's constructor. The JNDI entry point is separate and
 * builds a new DBPumaManager from the reference's addresses on each call.
 */
package it.norvitra.puma.core;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Factory to create a PumaManager instance with specific Business Delegate layer.
 * <br>
 * It's a singleton.
 * It's a ObjectFactory for JNDI usage.
 *
 */
public class PumaManagerFactory implements ObjectFactory {
	
	private static final Log LOG = LogFactory.getLog(PumaManagerFactory.class);
	
	/**
	 * Assigned only once the manager is fully constructed. It is volatile so that the unlocked
	 * null check in the getters sees a completed object under double-checked locking.
	 */
	private static volatile PumaManager instance;
    
    /**
     * Lock shared by both getters and reset, so creating and clearing instance never interleave.
     */
    private static Object synchro = new Object();

	/**
	 * Get an instance of PumaManager without an explicit datasource.
	 *
	 * @return an instance of PumaManager created with a null DataSource.
	 */
	public static PumaManager getPumaManager() {
        // Delegates with a null DataSource; once the singleton exists, the argument has no effect
        // anyway.
        return getPumaManager(null);
    }
    
	/**
	 * Get an instance of PumaManager with the datasource passed as parameter.
	 *
	 * @return an instance of PumaManager with the DataSource passed in input.
	 */
	public static PumaManager getPumaManager(DataSource dataSource) {
        // The first check runs without the lock to keep the common path cheap. The second check,
        // inside the lock, stops two threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (synchro) {
                if (instance == null) {
                    //prepare environment parameters
                    HashMap<String,Object> env = new HashMap<String,Object>();
                    
                    //parse default properties
                    Properties defaults = new Properties();
                    // The name has no leading slash, so the file is looked up in this class's
                    // package. The stream is null when the file is absent, and that is turned into
                    // an exception so the failure gets logged.
                    try (InputStream is = PumaManagerFactory.class.getResourceAsStream("defaults.properties")) {
                    	if (is==null) {
                    		throw new FileNotFoundException("Can't find file defaults.properties");
                    	}
                    	
                        defaults.load(is);
                    }
                    catch(Exception ex) {
                    	LOG.error("PUMa: Can't read defaults values",ex);
                        // Returns null and leaves instance unset, so the next call attempts the
                        // whole build again.
                        return null;
                    }
                    LOG.debug("defaults=" + defaults);
                    //parse application properties
                    Properties properties = new Properties(defaults);
                    // Absolute path at the classpath root. When the file is missing the stream is
                    // null and load throws, which the catch treats as running on defaults alone.
                    try (InputStream is = PumaManagerFactory.class.getResourceAsStream("/puma.properties")) {
                        properties.load(is);
                        LOG.debug("PUMa: Found puma.properties values in "+PumaManagerFactory.class.getResource("/puma.properties"));
                    }
                    catch(Exception e) {
                    	LOG.debug("PUMa: Using defaults values");
                    }
                    LOG.debug("properties=" + properties);
                    Enumeration keys = properties.propertyNames();
                    
                    while (keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        // Values are trimmed so that trailing blanks in either file never reach
                        // the manager.
                        env.put(key,properties.getProperty(key).trim());
                    }

                    //instantiate puma manager
                    try {
                        // A missing pumamanager.class key makes trim throw, which lands in the
                        // catch like any reflection failure.
                        String classname = properties.getProperty("pumamanager.class").trim();
                        Class pumamanagerclass = Class.forName(classname);
                        Class[] metaparams = new Class[2];
                        metaparams[0] = HashMap.class;
                        metaparams[1] = DataSource.class;
                        // The configured class must declare a public constructor whose parameters
                        // are exactly HashMap and DataSource.
                        Constructor constructor = pumamanagerclass.getConstructor(metaparams);
                        Object[] params = new Object[2];
                        params[0] = env;
                        params[1] = dataSource;
                        // The manager is built into a local first, so instance is assigned only
                        // after the constructor has returned normally.
                        PumaManager temp = (PumaManager) constructor.newInstance(params);
                        instance = temp;
                    }
                    catch(Exception ex) {
                        LOG.error("PUMa: Can't instantiate the PumaManager implementation class: "+properties.getProperty("pumamanager.class"),ex);
                        return null;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * delete singleton instance PumaManager
     */
    public static void reset() {
        synchronized (synchro) {
            // Managers already handed out stay usable; the next getter call rereads both property
            // files and builds a fresh manager.
            instance = null;
            LOG.debug("Puma Manager destroyed.");
        }
    }

    /**
     * Entry point for JNDI usage.
     * 
     */
    @Override
    public Object getObjectInstance(Object obj, 
                                    Name name,
                                    Context nameCtx,
                                    Hashtable environment)
                                    throws NamingException {
                                    	
        // Each RefAddr type becomes a key and its content, which must be a String, becomes the
        // value; a repeated type keeps the last one seen. name, nameCtx and environment are
        // unused, and the singleton is bypassed.
        HashMap env = new HashMap();
        // Throws ClassCastException if obj is not a Reference.
        Reference ref = (Reference)obj;
        Enumeration addrs = ref.getAll();
        while (addrs.hasMoreElements()) {
            RefAddr addr = (RefAddr)addrs.nextElement();
            String key = addr.getType();
            String value = (String)addr.getContent();
            env.put(key,value);
        }
        return new DBPumaManager(env);
    }

    /**
	 * Get an instance of PumaManager with the datasource passed as parameter.
	 *
	 * @return an instance of PumaManager with the DataSource passed in input.
	 */
	public static PumaManager getPumaManagerWithException(DataSource dataSource) {
        // Passes no application map, so only the two property files configure the manager.
        return getPumaManagerWithException(dataSource,null);
	}
    
	/**
	 * Get an instance of PumaManager with the datasource passed as parameter and the properties connection map.
	 *
	 * @return an instance of PumaManager with the DataSource passed in input.
	 */
	public static PumaManager getPumaManagerWithException(DataSource dataSource, Map<String,String> propertiesMap) {
        // Same double-checked creation as getPumaManager, but every failure is rethrown as a
        // RuntimeException instead of returning null.
        if (instance == null) {
            synchronized (synchro) {
                if (instance == null) {
                    //prepare environment parameters
                    HashMap<String,Object> env = new HashMap<String,Object>();
                    
                    //parse default properties
                    Properties defaults = new Properties();
                    try (InputStream is = PumaManagerFactory.class.getResourceAsStream("defaults.properties")) {
                    	if (is==null) {
                    		throw new FileNotFoundException("Can't find file defaults.properties");
                    	}
                    	
                        defaults.load(is);
                    }
                    catch(Exception ex) {
                    	LOG.error("PUMa: Can't read defaults values",ex);
                        throw new RuntimeException("PUMa: Can't read defaults values",ex);
                    }
                    LOG.debug("defaults=" + defaults);
                    //parse application properties
                    Properties properties = new Properties(defaults);
                    try (InputStream is = PumaManagerFactory.class.getResourceAsStream("/puma.properties")) {
                        properties.load(is);
                        LOG.debug("PUMa: Found puma.properties values in "+PumaManagerFactory.class.getResource("/puma.properties"));
                    }
                    catch(Exception e) {
                        // The caller's map is applied only when /puma.properties could not be
                        // read; when that file loads, the map is ignored. Entries set here
                        // override defaults with the same key.
                        if (propertiesMap!=null && propertiesMap.size()>0) {
                        	LOG.debug("PUMa: Using applications values");
                        	Set<String> keySet = propertiesMap.keySet();
                            for (String key:keySet) {
                            	properties.setProperty(key,propertiesMap.get(key));
                            }
                        } else {
                        	LOG.debug("PUMa: Using defaults values");
                        }
                    }
                    LOG.debug("properties=" + properties);
                    Enumeration keys = properties.propertyNames();
                    
                    while (keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        env.put(key,properties.getProperty(key).trim());
                    }

                    //instantiate puma manager
                    try {
                        String classname = properties.getProperty("pumamanager.class").trim();
                        Class pumamanagerclass = Class.forName(classname);
                        Class[] metaparams = new Class[2];
                        metaparams[0] = HashMap.class;
                        metaparams[1] = DataSource.class;
                        Constructor constructor = pumamanagerclass.getConstructor(metaparams);
                        Object[] params = new Object[2];
                        params[0] = env;
                        params[1] = dataSource;
                        PumaManager temp = (PumaManager) constructor.newInstance(params);
                        instance = temp;
                    }
                    catch(Exception ex) {
                        LOG.error("PUMa: Can't instantiate the PumaManager implementation class: "+properties.getProperty("pumamanager.class"),ex);
                        // instance stays null, so a later call can retry once the cause is
                        // corrected.
                        throw new RuntimeException("PUMa: Can't instantiate the PumaManager implementation class: "+properties.getProperty("pumamanager.class"),ex);
                    }
                }
            }
        }
        return instance;
    }



}
