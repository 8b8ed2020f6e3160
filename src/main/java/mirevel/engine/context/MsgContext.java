/*
 * Holds the trace, app and type given at creation plus a log level that can be set later;
 * Msg.BEGIN seeds it into the context.
 */
package mirevel.engine.context;

/**
 * 一次作业执行的消息上下文
 */
public class MsgContext {

	private final String trace;

	private final String app;

	private final String type;

	private String log_level;

	public MsgContext(String trace, String app, String type) {
		this.trace = trace;
		this.app = app;
		this.type = type;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}
}
