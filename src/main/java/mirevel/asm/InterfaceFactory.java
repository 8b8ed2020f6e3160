/*
 * Owns a new child class loader over the given parent, plus a registry of ContextBytecodeFactory
 * objects keyed by interface type.
 */
package mirevel.asm;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 在一个新的类装载器中定义类; 每次装载用一个新的, 批量重新装载时可以再次定义同名的类
 */
public class InterfaceFactory {

	public final Loader loader;

	private final Supplier<String> names;

	private final Map<Class<?>, ContextBytecodeFactory> factories = new HashMap<>();

	public InterfaceFactory(ClassLoader parent, Supplier<String> names) {
		this.loader = new Loader(parent);
		this.names = names;
	}

	public void addBytecodeFactory(Class<?> type, ContextBytecodeFactory factory) {
		// A later registration for the same type replaces the earlier one.
		factories.put(type, factory);
	}

	public static class Loader extends ClassLoader {

		Loader(ClassLoader parent) {
			super(parent);
		}

		public Class<?> define(byte[] bytecode) {
			// A null name lets the JVM take the class name from the bytecode; one loader can
			// define a given name only once, and a repeat throws LinkageError.
			return defineClass(null, bytecode, 0, bytecode.length);
		}
	}
}
