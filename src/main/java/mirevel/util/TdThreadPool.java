package mirevel.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 批量作业线程池: 线程数到达上限时拒绝提交
 */
public class TdThreadPool extends ThreadPoolExecutor {

	/**
	 * Core size 0, an unbounded maximum and a SynchronousQueue hand each task to an idle thread or
	 * a new one; idle threads end after 60 seconds.
	 */
	public TdThreadPool() {
		super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
	}
}
