/*
 * Formats records with Loggers.LINE and appends them as UTF-8 to one file, creating its folder at
 * construction.
 */
package mirevel.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * 追加写入一个文件, 需要时建目录; 每条日志打开一次文件, 不占文件句柄
 */
public class TdFileHandler extends Handler {

	private final File file;

	public TdFileHandler(String path) {
		file = new File(path);
		// The absolute form gives even a bare file name a parent folder to create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		setFormatter(Loggers.LINE);
	}

	@Override
	public synchronized void publish(LogRecord record) {
		// The file is opened in append mode for each record and closed after it, so flush and
		// close have nothing to do.
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write(getFormatter().format(record).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A write failure goes to the ErrorManager instead of being thrown to the logging
			// caller.
			reportError(file.getPath(), e, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
