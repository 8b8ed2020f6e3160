/*
 * boot reads conf/server.properties, registers shared objects on the server, loads batches for the
 * server and for each app directory inside matching Context frames, and then fires Init. main
 * hands each input line to call, which maps the first word to a Named method of BatchAtc, binds
 * its parameters and runs it in a new frame with its own DBUtil and Etf message; stop fires Stop.
 */
package mirevel.core.impl;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Named;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import mirevel.annotations.Init;
import mirevel.annotations.Optional;
import mirevel.annotations.Stop;
import mirevel.app.App;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.db.DBUtil;
import mirevel.dsl.batch.BatchModule;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.engine.AppEngine;
import mirevel.engine.Batch.BatchAtc;
import mirevel.engine.context.Etf;
import mirevel.event.TdEventCenter;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.log.Loggers;
import mirevel.util.ResourceLocator;

/**
 * 服务器: 根目录为当前目录. 启动时装载 batch/ 与 app/NAME/batch/ 下的批量, 然后从标准输入逐行执行
 * "<name> <param>=<value> ..." (name 为 BatchAtc 方法的 @Named 名), 直到 quit 或输入结束.
 */
public class ServerImpl extends DynObject {

	private final TdEventCenter eventCenter = new TdEventCenter();

	public ServerImpl() {
		super(null);
	}

	public static void main(String[] args) throws Exception {
		ServerImpl server = boot();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		// The loop ends at end of input or at a line that is just quit after trimming; blank lines
		// are skipped.
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (!line.isBlank()) {
				try {
					System.out.println(server.call(line));
				} catch (Exception e) {
					// Reflective invocation wraps the method's exception, so its cause is printed
					// when there is one.
					System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
				}
			}
		}
		server.stop();
	}

	public static ServerImpl boot() throws Exception {
		ServerImpl server = new ServerImpl();
		Properties prop = new Properties();
		try (Reader reader = new FileReader("conf/server.properties", StandardCharsets.UTF_8)) {
			prop.load(reader);
		}
		ResourceLocator rl = new ResourceLocator(".");
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(prop.getProperty("jdbc.url"));
		AppEngine appEngine = new AppEngine();
		// With no stage property this is PRODUCTION; an unknown name throws
		// IllegalArgumentException and aborts boot.
		Stage stage = Stage.valueOf(prop.getProperty("stage", "PRODUCTION"));
		Injector injector = Guice.createInjector(binder -> {
			binder.bind(ServerImpl.class).toInstance(server);
			binder.bind(Stage.class).toInstance(stage);
		});
		server.setInstance(Properties.class, prop);
		server.setInstance(ResourceLocator.class, rl);
		server.setInstance(ThreadGroup.class, new ThreadGroup("mirevel"));
		server.setInstance(LogFactory.class, new LogFactory(rl.getFile("log")));
		server.setInstance(ILog.class, Loggers.consoleLogger("server", "INFO"));
		server.setInstance(DataSource.class, ds);
		server.setInstance(AppEngine.class, appEngine);
		server.setInstance(InjectorProvider.class, new InjectorProvider(injector));

		BatchModule module = new BatchModule();
		ClassLoader loader = ServerImpl.class.getClassLoader();
		// Batches load with the server as the top frame, so context lookups during loading reach
		// the server's instances.
		Context.enter(server);
		try {
			module.loadBatchs(rl, loader, server.eventCenter);
			// listFiles returns null when app is missing or not a directory, which is handled as
			// having no apps.
			File[] dirs = rl.getFile("app").listFiles(File::isDirectory);
			for (File dir : dirs == null ? new File[0] : dirs) {
				App app = new App(dir.getName(), server);
				ResourceLocator appRl = new ResourceLocator(dir.getPath());
				app.setInstance(ResourceLocator.class, appRl);
				appEngine.register(app);
				// The app frame sits above the server frame while its batches load, so lookups go
				// to the app and then, through its parent, to the server.
				Context.enter(app);
				try {
					module.loadBatchs(appRl, loader, server.eventCenter);
				} finally {
					Context.exit();
				}
			}
		} finally {
			Context.exit();
		}
		server.eventCenter.fire(Init.class);
		return server;
	}

	/** 执行一行命令, 返回 BatchAtc 方法的结果 */
	public String call(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		Method method = null;
		for (Method m : BatchAtc.class.getMethods()) {
			Named named = m.getAnnotation(Named.class);
			if (named != null && named.value().equals(words[0])) {
				method = m;
			}
		}
		if (method == null) {
			return "unknown command: " + words[0];
		}
		Map<String, String> pairs = new LinkedHashMap<>();
		for (int i = 1; i < words.length; i++) {
			// Limit 2 keeps everything after the first = as the value: "sql=a=b" gives sql with
			// "a=b", and a word without = gets an empty value.
			String[] pair = words[i].split("=", 2);
			pairs.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		Parameter[] params = method.getParameters();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			String name = params[i].getAnnotation(Named.class).value();
			// remove leaves only the unbound pairs, which become message fields below.
			args[i] = pairs.remove(name);
			// A missing argument is passed as null only when the parameter carries Optional.
			if (args[i] == null && !params[i].isAnnotationPresent(Optional.class)) {
				return "missing " + name;
			}
		}
		// The new frame keeps the DBUtil seed and the lazily created Etf to this one command.
		Context.enter(this);
		DBUtil db = new DBUtil(getInstance(DataSource.class), getInstance(ILog.class));
		try {
			Context.seed(DBUtil.class, db);
			Etf.push("<ROOT/>");
			// Pairs not bound to a parameter become children of ROOT: with only id bound, "cmd
			// id=1 x=2" gives ROOT with child x holding 2.
			pairs.forEach(Etf::setChildValue);
			// Invoked with no target, so command methods must be static; a null result prints as
			// "null".
			return String.valueOf(method.invoke(null, args));
		} finally {
			// Runs even when the method throws, so the DBUtil is closed and the frame popped every
			// time the try is entered.
			db.close();
			Context.exit();
		}
	}

	public void stop() throws Exception {
		eventCenter.fire(Stop.class);
	}
}
