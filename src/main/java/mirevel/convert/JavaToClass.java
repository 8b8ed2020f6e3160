/*
 * Runs the system Java compiler on dir + name + ".java" with the running JVM's class path and
 * writes the classes to dir, which must end with a separator; compiler output is buffered and
 * thrown in an IllegalStateException when the exit code is nonzero.
 */
package mirevel.convert;

import java.io.ByteArrayOutputStream;

import javax.tools.ToolProvider;

/**
 * 用 JDK 的编译器, 以运行时的 class path 把 dir/name.java 编译到 dir
 */
public class JavaToClass {

	public static void compile(String dir, String name, ClassLoader loader) {
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		int result = ToolProvider.getSystemJavaCompiler().run(null, messages, messages, "-proc:none", "-encoding",
				"UTF-8", "-classpath", System.getProperty("java.class.path"), "-d", dir, dir + name + ".java");
		if (result != 0) {
			throw new IllegalStateException(dir + name + ".java 编译失败:\n" + messages);
		}
	}
}
