/*
 * Keeps a per-thread stack of frames: enter pushes a frame holding a DynObject and an empty seed
 * map, exit pops it, and seed and getInstance act on the top frame only, so each enter must be
 * paired with exit in try/finally as ServerImpl does.
 */
package mirevel.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import mirevel.core.DynObject;

/**
 * 每个线程的上下文栈: 每一层持有进入的 DynObject 及在该层 seed 的对象
 */
public class Context {

	private record Frame(DynObject dyn, Map<Class<?>, Object> seeds) {
	}

	private static final ThreadLocal<Deque<Frame>> frames = ThreadLocal.withInitial(ArrayDeque::new);

	public static void enter(DynObject dyn) {
		frames.get().push(new Frame(dyn, new HashMap<>()));
	}

	public static void exit() {
		frames.get().pop();
	}

	public static DynObject getPrototype() {
		// Deque.peek returns null on an empty stack, so this and the methods below throw
		// NullPointerException when no frame was entered.
		return frames.get().peek().dyn();
	}

	public static <T> void seed(Class<T> type, T value) {
		frames.get().peek().seeds().put(type, value);
	}

	public static <T> T getInstance(Class<T> type) {
		Frame frame = frames.get().peek();
		Object seeded = frame.seeds().get(type);
		// Only the top frame's seeds are searched, so a value seeded in a lower frame is not seen;
		// a miss falls to the frame's DynObject and its parents.
		return seeded != null ? type.cast(seeded) : frame.dyn().getInstance(type);
	}
}
