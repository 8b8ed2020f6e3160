/*
 * BEGIN seeds a new Attr in the top context frame, replacing any earlier one there.
 */
package mirevel.engine.context;

import mirevel.context.Context;

/**
 * 作业自己的 Attr 作用域
 */
public class Attr {

	public static void BEGIN() {
		Context.seed(Attr.class, new Attr());
	}
}
