/*
 * BEGIN seeds a new Var in the top context frame, replacing any earlier one there.
 */
package mirevel.engine.context;

import mirevel.context.Context;

/**
 * 作业自己的 Var 作用域
 */
public class Var {

	public static void BEGIN() {
		Context.seed(Var.class, new Var());
	}
}
