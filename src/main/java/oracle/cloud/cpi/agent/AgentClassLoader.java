package oracle.cloud.cpi.agent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of the agent runtime module and of its third-party jars. It asks its parent first,
 * so the agent module and this loader share one CpiAgentAppIdStore.
 */
@SuppressWarnings("all")
class AgentClassLoader extends URLClassLoader {

	/**
	 * addURL is protected, so this exposes it to add jars after construction; each added jar is
	 * searched after those already there.
	 */
	public AgentClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public void addJarToClasspath(String path) throws MalformedURLException {
		addURL(new File(path).toURI().toURL());
	}
}
