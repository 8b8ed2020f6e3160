/*
 * Holds the interface type it was created for; InterfaceFactory keys it by that type.
 */
package mirevel.asm;

/**
 * 为一个接口生成在上下文中执行的实现的工厂; 批量模块只登记它, 不生成实现
 */
public class ContextBytecodeFactory {

	private final Class<?> type;

	public ContextBytecodeFactory(Class<?> type) {
		this.type = type;
	}
}
