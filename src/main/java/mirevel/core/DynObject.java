/*
 * Holds instances by type in a parent chain: a lookup tries its own map, then the object itself if
 * it is of the type, then the parent, and the root returns null on a miss.
 */
package mirevel.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类型持有对象; 自己没有的向创建它的 DynObject 要 (应用向服务器要)
 */
public class DynObject {

	private final DynObject parent;

	private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	public DynObject(DynObject parent) {
		this.parent = parent;
	}

	public <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		// e.g. App.getInstance(IApp.class) returns the App itself when no IApp was set.
		if (instance == null && type.isInstance(this)) {
			instance = this;
		}
		if (instance == null && parent != null) {
			return parent.getInstance(type);
		}
		return type.cast(instance);
	}

	public <T> void setInstance(Class<T> type, T instance) {
		// ConcurrentHashMap rejects null, so a null instance throws NullPointerException.
		instances.put(type, instance);
	}
}
