/*
 * Rewrites a class file through an ordered chain of ASM ClassVisitors and defines the result in
 * the given loader; transformer() registers visitor classes, and build() creates new instances of
 * them for each call.
 */
package mirevel.asm;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * 类文件依次经过各 transformer (ClassVisitor), 再定义到装载器中
 */
public class ClassTransformerBuilder {

	private final InterfaceFactory.Loader loader;

	private final List<Class<? extends ClassVisitor>> transformers = new ArrayList<>();

	public ClassTransformerBuilder(InterfaceFactory.Loader loader) {
		this.loader = loader;
	}

	public ClassTransformerBuilder transformer(Class<? extends ClassVisitor> type) {
		transformers.add(type);
		return this;
	}

	public Class<?> build(byte[] bytecode) throws ReflectiveOperationException {
		ClassWriter writer = new ClassWriter(0);
		ClassVisitor visitor = writer;
		// Wrapping from last to first makes the first registered transformer the outermost, so it
		// sees events first: [A, B] becomes A(B(writer)).
		for (int i = transformers.size() - 1; i >= 0; i--) {
			// Each transformer type needs a public constructor taking exactly one ClassVisitor, as
			// DataTransformer has.
			visitor = transformers.get(i).getConstructor(ClassVisitor.class).newInstance(visitor);
		}
		new ClassReader(bytecode).accept(visitor, 0);
		return loader.define(writer.toByteArray());
	}
}
