/*
 * Sends each record to two handlers: trc gets every record, and log only WARNING (900) and above,
 * so INFO (800) reaches trc alone; flush and close go to both.
 */
package mirevel.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * trc 记录全部日志, log 只记录警告和错误
 */
public class MixedLogHandler extends Handler {

	private final Handler trc;

	private final Handler log;

	public MixedLogHandler(Handler trc, Handler log) {
		this.trc = trc;
		this.log = log;
	}

	@Override
	public void publish(LogRecord record) {
		trc.publish(record);
		if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
			log.publish(record);
		}
	}

	@Override
	public void flush() {
		trc.flush();
		log.flush();
	}

	@Override
	public void close() {
		trc.close();
		log.close();
	}
}
