/*
 * BEGIN seeds a new MsgContext with the given trace, app and type in the top context frame.
 */
package mirevel.engine.context;

import mirevel.context.Context;

public class Msg {

	public static void BEGIN(String trace, String app, String type) {
		Context.seed(MsgContext.class, new MsgContext(trace, app, type));
	}
}
