/*
 * Two-digit state codes for a task: success, failure, running and not started.
 */
package mirevel.engine.Batch;

public class Constants {

	/**
	 * 任务运行成功
	 */
	public static final String STATE_SUC = "01";

	/**
	 * 任务运行失败
	 */
	public static final String STATE_FAIL = "02";

	/**
	 * 任务运行中
	 */
	public static final String STATE_RUNNING = "03";

	/**
	 * 任务未运行
	 */
	public static final String STATE_NOTSTART = "04";

}
