/*
 * Creates loggers whose files sit under root in a folder named by the current day. DailyLog writes
 * each record through a new TdFileHandler whose path is worked out per record, so its .log output
 * moves to a new day's folder by itself; createMsgLogger fixes its .trc path when it is called.
 */
package mirevel.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * 按天分目录的日志: root/yyyyMMdd/name.log, 其交易日志在同一目录 name.trc
 */
public class LogFactory {

	private final File root;

	public LogFactory(File root) {
		this.root = root;
	}

	public ILog createDailyLog(String name, String level) {
		return new DailyLog(name, level);
	}

	private String today(String file) {
		// The date is read on each call, so root log and file server.log give
		// log/<yyyyMMdd>/server.log for the day of the call.
		return new File(new File(root, new SimpleDateFormat("yyyyMMdd").format(new Date())), file).getPath();
	}

	private class DailyLog extends TdLogger implements IDailyLog {

		DailyLog(String name, String level) {
			super(name, Loggers.toLevel(level), new Handler() {
				@Override
				public synchronized void publish(LogRecord record) {
					new TdFileHandler(today(name + ".log")).publish(record);
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}
			});
		}

		@Override
		public TdLogger createMsgLogger(String name, String level) {
			return new TdLogger(name, Loggers.toLevel(level), new TdFileHandler(today(name + ".trc")));
		}
	}
}
