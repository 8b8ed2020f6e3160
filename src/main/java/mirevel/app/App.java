/*
 * An application directory as a DynObject whose parent is the server, so any type it does not hold
 * is looked up on the server.
 */
package mirevel.app;

import mirevel.core.DynObject;

/**
 * 应用: app/ 下一个目录, 找不到的对象向服务器要
 */
public class App extends DynObject implements IApp {

	private final String name;

	public App(String name, DynObject server) {
		super(server);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
