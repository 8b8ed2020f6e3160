/*
 * ClassVisitor's default delegation passes every event to next unchanged; the single-ClassVisitor
 * constructor fits ClassTransformerBuilder.
 */
package mirevel.engine;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 批量类装载时经过的 ClassVisitor: 原样传递
 */
public class DataTransformer extends ClassVisitor {

	public DataTransformer(ClassVisitor next) {
		super(Opcodes.ASM9, next);
	}
}
