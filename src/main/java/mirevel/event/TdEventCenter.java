/*
 * Keeps listeners in registration order; fire calls each public method, inherited ones included,
 * that carries the given annotation.
 */
package mirevel.event;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 登记对象的 @Init / @Stop 方法, 启动完成与停止时触发
 */
public class TdEventCenter {

	private final List<Object> listeners = new ArrayList<>();

	public void configEvent(Object listener) {
		listeners.add(listener);
	}

	public void fire(Class<? extends Annotation> event) throws Exception {
		for (Object listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(event)) {
					// Called with no arguments; an exception propagates wrapped in
					// InvocationTargetException and stops the loop, so later listeners are not
					// called.
					method.invoke(listener);
				}
			}
		}
	}
}
