package oracle.cloud.cpi.agent;

import java.util.Map;

public class CpiAgentAppIdStore {
	
    /**
     * Raw map; its contents are not set in this class.
     */
    public static Map credentials = null;
    
    /**
     * Read and reset by reflection through whichever class loader is the thread's context loader;
     * the agent class loaders ask their parent first, so they all see this one field.
     */
    public static Boolean restart = false;

}
