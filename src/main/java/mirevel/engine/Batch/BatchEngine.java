/*
 * Registers named batch definitions as Guava suppliers, keeps one BatchRunner per name, and
 * forwards start and restart requests to that runner with a batch id and an XML element. A thread
 * pool is built lazily from Properties taken from the dynobject, which also supply the runners'
 * scan interval. setDynobject and each loadBatch must come before init. init builds the logger and
 * pool, logs each job's dependencies, and hands the scan interval to each runner before
 * initialising it. Stop stops every runner, logging failures without aborting, and then shuts the
 * pool down.
 */
package mirevel.engine.Batch;

import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

import org.dom4j.Element;

import mirevel.Batch.IBatch;
import mirevel.Batch.bean.Job;
import mirevel.annotations.Init;
import mirevel.annotations.Stop;
import mirevel.app.IApp;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.util.ResourceLocator;
import mirevel.util.TdThreadPool;

public class BatchEngine {

	public DynObject getDynobject() {
		return dynobject;
	}

	/**
	 * Besides storing the object, this sets appName to the IApp's name, or to "sys" otherwise. The
	 * logger paths and the pool thread names depend on it, so call this before init.
	 */
	public void setDynobject(DynObject dynobject) {
		this.dynobject = dynobject;
		if (this.dynobject instanceof IApp) {
			appName = ((IApp) this.dynobject).getName();
		} else {
			appName = "sys";
		}

	}

	@Inject
	private ServerImpl impl;

	private DynObject dynobject;

	@Inject
	private Stage stage;

	/**
	 * Default value, replaced by batch.Scaninterval when the pool is first built and passed to
	 * every runner in init.
	 */
	private int scanInterval = 60;

	private String appName;

	private String log_level = "INFO";

	/**
	 * Maps a batch name to its supplier; getBatch calls the supplier on each lookup.
	 */
	Map<String, Supplier<IBatch>> batchs = Maps.newHashMap();

	public Map<String, Supplier<IBatch>> getBatchs() {
		return batchs;
	}

	/**
	 * Holds one runner per batch name, filled by loadBatch under the same key as batchs.
	 */
	Map<String, BatchRunner> batchRunners = Maps.newHashMap();

	private int minThreads = 10;

	public int getMinThreads() {
		return minThreads;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	/**
	 * Zero leaves the pool's maximum size untouched.
	 */
	private int maxThreads;

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	private TdThreadPool pool;

	private ILog logger;

	/**
	 * The runner is looked up by name only, with no check that it exists; checkBatchRunner is the
	 * place that checks. Any failure is logged and rethrown wrapped in a new Exception.
	 */
	public void startBatch(String batchId, String batchName, Element element)
			throws Exception {
		logger.info("batchId :%s   batchName:%s 开始发起", batchId, batchName);
		BatchRunner r = batchRunners.get(batchName);
		try {
			r.start();
			r.setBatchId(batchId);
			r.execute(element);
			logger.info("batchId :%s   batchName:%s 发起 成功", batchId, batchName);
		} catch (Exception e) {
			logger.error(e, "batchId :%s   batchName:%s 发起时出错", batchId, batchName);
			throw new Exception(e);
		}
	}

	/**
	 * Same steps as startBatch; only the log text differs.
	 */
	public void restartBatch(String batchId, String batchName, Element element)
			throws Exception {
		logger.info("batchId :%s   batchName:%s 重新发起", batchId, batchName);
		BatchRunner r = batchRunners.get(batchName);
		try {
			r.start();
			r.setBatchId(batchId);
			r.execute(element);
			logger.info("batchId :%s   batchName:%s 重新发起发起成功", batchId, batchName);
		} catch (Exception e) {
			logger.error(e, "batchId :%s   batchName:%s 重新发起出错", batchId, batchName);
			throw new Exception(e);
		}
	}

	public boolean hasBatch(String batchname) {
		return batchs.containsKey(batchname);
	}

	/**
	 * Throws when no runner is registered under the name or when the runner reports RUNNING;
	 * otherwise it returns normally.
	 */
	public void checkBatchRunner(String batchname) throws Exception {
		BatchRunner r = batchRunners.get(batchname);
		if (r == null) {
			logger.error(" batchName:%s 对应的batchRunner 不存在", batchname);
			throw new Exception("   batchName: " + batchname
					+ "对应的batchRunner 不存在");
		}

		if (r != null) {
			if (r.getBatchState() == BatchState.RUNNING) {
				logger.error("batchName:%s 对应的batchRunner 正在运行中", batchname);
				throw new Exception("   batchName: " + batchname
						+ "对应的batchRunner 正在运行中");
			}
		}
	}

	/**
	 * The supplier is called once here, so the runner keeps that single IBatch, along with the
	 * dynobject and impl held at the time of the call.
	 */
	public void loadBatch(String name, Supplier<IBatch> ibatch) {
		batchs.put(name, ibatch);
		BatchRunner runner = new BatchRunner(ibatch.get(), this, dynobject,
				impl, stage);
		put(name, runner);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void put(String batchName, BatchRunner r) {
		batchRunners.put(batchName, r);
	}

	public BatchRunner getBatchRunner(String batchName) {
		return batchRunners.get(batchName);
	}

	
	/**
	 * Unlike the other lookups, the name is trimmed first; an unknown name gives null.
	 */
	public IBatch getBatch(String batchName) {
		Supplier<IBatch> batch = batchs.get(batchName.trim());
		if (batch != null) {
			return batch.get();
		}
		return null;
	}

	/**
	 * Only the first call reads the configuration. For example, batch.minThreads=" 4 " trims to 4,
	 * and a missing batch.maxThreads gives "0", so the maximum is left alone.
	 */
	public TdThreadPool getThreadPool() {
		if (pool != null) {
			// 已经被初始化了，直接返回
			return pool;
		} else {
			pool = new TdThreadPool();
			ThreadGroup threadGroup = dynobject
					.getInstance(ThreadGroup.class);
			// Threads join the dynobject's ThreadGroup and take names like
			// Batch-sys-thread-pool:0.
			ThreadFactory f = new ThreadFactoryBuilder()
					.setNameFormat("Batch-" + appName + "-thread-pool:%d")
					.setThreadFactory(new ThreadFactory() {
						public Thread newThread(Runnable r) {
							return new Thread(threadGroup, r);
						}
					}).build();
			pool.setThreadFactory(f);
			Properties prop = dynobject
					.getInstance(Properties.class);

			String min = prop.getProperty("batch.minThreads",
					String.valueOf(minThreads));
			String max = prop
					.getProperty("batch.maxThreads", "0");
			minThreads = Integer.parseInt(min.trim());
			maxThreads = Integer.parseInt(max.trim());

			String interval = prop.getProperty("batch.Scaninterval", "60");
			scanInterval = Integer.parseInt(interval);

			if (minThreads != 0) {
				pool.setCorePoolSize(minThreads);
			}
			if (maxThreads != 0) {
				pool.setMaximumPoolSize(maxThreads);
			}
		}
		return pool;
	}

	@Init
	public void init() {
		// The logger must exist before anything is logged, and getThreadPool sets scanInterval
		// before the runners receive it.
		getLogger();
		// new 一个 线程池
		getThreadPool();
		logger.info("批量模块开始初始化");
		for (Supplier<IBatch> supplier : batchs.values()) {
			IBatch batch = supplier.get();
			logger.info("[%s] 批量开始初始化", batch.getName());
			StringBuffer buffer = new StringBuffer();
			for (Job job : batch.getAllJobs()) {
				// The buffer is reused for each job, so it is emptied first.
				buffer.delete(0, buffer.length());
				String[] depends = job.getDepends();
				for (String s : depends) {
					buffer.append(s + ",");
				}
				// Cuts the trailing comma: depends {"a","b"} builds "a,b," and becomes "a,b"; no
				// depends gives "".
				String s = buffer.length() == 0 ? buffer.toString() : buffer.toString()
						.substring(0, buffer.lastIndexOf(","));
				logger.debug("batch: [%s]  job: [%s]  依赖: [%s]", batch.getName(),
						job.getName(), s);
			}
			// 初始化batchRunner
			BatchRunner r = batchRunners.get(batch.getName());
			r.setScaninterval(scanInterval);
			// 初始化这个batchRunner
			r.init();
			logger.info("[%s]批量初始化完成", batch.getName());
		}
		logger.info("批量模块初始化完成");
	}

	@Stop
	public void Stop() throws Exception {
		logger.info("开始停止批量模块");
		for (BatchRunner r : batchRunners.values()) {
			// 逐个批次进行停止
			logger.info("批次[%s] 开始停止", r.getBatchName());
			try {
				r.stop();
			} catch (Exception e) {
				logger.error(e, "批次[%s]停止出错", r.getBatchName());
			}
			logger.info("批次[%s] 停止成功", r.getBatchName());
		}
		pool.shutdown();
		logger.info("停止批量模块成功");
	}

	/**
	 * Paths go under trc and log, with an appName subdirectory unless the name is "sys"; for
	 * example, app "pay" gives trc/pay/batch.trc.
	 */
	private void getLogger() {

		ResourceLocator res = impl.getInstance(ResourceLocator.class);
		String trcpath = "";
		String logpath = "";
		if (!appName.equals("sys")) {
			trcpath = res.getFile(
					"trc" + File.separator + appName + File.separator
							+ "batch.trc").getAbsolutePath();
			logpath = res.getFile(
					"log" + File.separator + appName + File.separator
							+ "batch.log").getAbsolutePath();
		} else {
			trcpath = res.getFile("trc" + File.separator + "batch.trc")
					.getAbsolutePath();
			logpath = res.getFile("log" + File.separator + "batch.log")
					.getAbsolutePath();
		}

		TdFileHandler trcHandler = new TdFileHandler(trcpath);

		TdFileHandler errLogHandler = new TdFileHandler(logpath);
		logger = new TdLogger("batch", Loggers.toLevel(log_level),
				new MixedLogHandler(trcHandler, errLogHandler));
	}

}
