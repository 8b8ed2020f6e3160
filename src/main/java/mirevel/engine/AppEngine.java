/*
 * Keeps apps by name; a second app with the same name replaces the first, and getApp returns null
 * for an unknown name.
 */
package mirevel.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mirevel.app.IApp;

public class AppEngine {

	private final Map<String, IApp> apps = new ConcurrentHashMap<>();

	public void register(IApp app) {
		apps.put(app.getName(), app);
	}

	public IApp getApp(String name) {
		return apps.get(name);
	}
}
