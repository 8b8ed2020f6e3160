/*
 * Produces names of the form prefix$N with N counting up from 1, e.g. prefix Job gives Job$1, then
 * Job$2; the atomic counter keeps concurrent calls distinct.
 */
package mirevel.asm;

import java.util.concurrent.atomic.AtomicInteger;

public class ClassNameGen {

	private final String prefix;

	private final AtomicInteger count = new AtomicInteger();

	public ClassNameGen(String prefix) {
		this.prefix = prefix;
	}

	public String apply() {
		return prefix + "$" + count.incrementAndGet();
	}
}
