/*
 * BEGIN seeds a new Exp in the top context frame, replacing any earlier one there.
 */
package mirevel.expr;

import mirevel.context.Context;

/**
 * 作业自己的 Exp 作用域
 */
public class Exp {

	public static void BEGIN() {
		Context.seed(Exp.class, new Exp());
	}
}
