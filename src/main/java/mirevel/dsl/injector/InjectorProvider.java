/*
 * Wraps a Guice Injector so it can be stored in and fetched from the server's DynObject registry.
 */
package mirevel.dsl.injector;

import com.google.inject.Injector;

public class InjectorProvider {

	private final Injector injector;

	public InjectorProvider(Injector injector) {
		this.injector = injector;
	}

	public <T> T getInstance(Class<T> type) {
		return injector.getInstance(type);
	}
}
