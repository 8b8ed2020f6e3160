/*
 * Runs one batch. It marks the batch row in TDBatchInfo as running. A single-threaded scheduler
 * then rescans TDJobInfo every scaninterval seconds, works out which jobs can start from the
 * succeeded, not-started and retry sets, marks each one running and hands it to the engine's
 * shared thread pool. Each job runs in its own context with its own logger, ETF data and database
 * helpers, and writes its final state and ETF XML back to its row. When nothing is running and
 * nothing can start, the scan stops the scheduler and records the batch outcome from the primary
 * and secondary success counts. init() must run first so the logger exists, and start() must run
 * before execute(), which schedules on the executor that start() creates.
 */
package mirevel.engine.Batch;

import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.dom4j.Element;

import mirevel.Batch.IBatch;
import mirevel.Batch.bean.Job;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.db.DBUtil;
import mirevel.db.SqlRunnerFactory;
import mirevel.engine.context.Attr;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.context.Var;
import mirevel.expr.Exp;
import mirevel.log.IDailyLog;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.log.Loggers;
import mirevel.log.TdLogger;

public class BatchRunner implements IBatchRunner {

	//批次Id
	private String batchId;

	//批次状态
	private volatile BatchState state = BatchState.NOTSTART;

	private boolean restart = false;

	private IBatch batch;
	private BatchEngine batchengine;
	private DynObject dyn;
	@SuppressWarnings("unused")
	private ServerImpl impl;
	/**
	 * Daily log named after the batch, created in init(); every method here that logs depends on
	 * it.
	 */
	private ILog logger;
	private String log_level = "INFO";

	private Stage stage;

	/**
	 * Created lazily by getDb() and shared by execute(), every scan and submitJob(); each scan
	 * closes it in its finally block, and the next scan reuses the same object.
	 */
	private DBUtil dbutil;

	/**
	 * Seconds between scans; it is read only when execute() schedules the task, so changing it
	 * afterwards does not affect a running batch.
	 */
	private int scaninterval = 60;

	public void setScaninterval(int scaninterval) {
		this.scaninterval = scaninterval;
	}

	public BatchRunner(IBatch batch, BatchEngine batchengine, DynObject dyn, ServerImpl impl, Stage stage) {
		this.batchengine = batchengine;
		this.batch = batch;
		this.dyn = dyn;
		this.impl = impl;
		this.stage = stage;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}

	@Override
	public void stop() {
		// This acts only while running, so a second call to stop, fail or suc does nothing;
		// shutdown cancels later scans but lets the current one finish, and NOTSTART allows
		// start() again.
		if (state == BatchState.RUNNING) {
			scheduledExecutor.shutdown();
			state = BatchState.NOTSTART;
		}
	}

	public void fail() {
		if (state == BatchState.RUNNING) {
			scheduledExecutor.shutdown();
			state = BatchState.FIAL;
		}
	}

	public void suc() {
		if (state == BatchState.RUNNING) {
			scheduledExecutor.shutdown();
			state = BatchState.SUCCESS;
		}
	}

	@Override
	public void start() throws Exception {
		if (state != BatchState.RUNNING) {
			// A fresh executor is made on each start, so a stopped runner can be started again,
			// while starting twice without a stop throws.
			scheduledExecutor = Executors.newScheduledThreadPool(1);
			state = BatchState.RUNNING;
		} else {
			throw new Exception("批次状态为运行中");
		}
	}

	/**
	 * Null until start(); stop, fail and suc shut it down.
	 */
	public ScheduledExecutorService scheduledExecutor = null;

	@Override
	public void execute(Element element) throws Exception {

		getDb();
		// 批量文件改过后, 运行重新装载的批量
		batch = batchengine.getBatch(batch.getName());

		logger.info("-------------batchId:[%s] 对应的批次名  %s 开始执行-------------", batchId, batch.getName());

		// The %s placeholders take the arguments that follow, in order.
		String updateRunStatus = "update TDBatchInfo set StartTime='%s', State='%s' where BatchID='%s' and  BatchNam='%s' and appName='%s'";

		try {
			dbutil.execUpdate(updateRunStatus, getSystemTime(), BatchState.RUNNING.Value(), batchId, batch.getName(),
					batchengine.getAppName());
		} catch (SQLException e) {
			logger.error(e, "batchId:[%s] BatchName:[%s] 更新批次执行状态为运行中失败", batchId, batch.getName());
			// The executor is shut down and the state reset before the exception propagates, so
			// the runner is not left in RUNNING in memory.
			stop();
			throw new Exception(e);
		} finally {
			dbutil.close();
		}

		// 获取所有available job，判断是否可以执行，再加入线程池执行。
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run()

			{
				// Every exception in a scan is caught and logged below, because a periodic task
				// that throws is never run again by the scheduler.
				try {
					getDb();

					// 本批次正在运行的job列表
					String sql = "select count(*) as runnum from TDJobInfo  where BatchID='%s'  and  State='%s' ";
					Map<String, String> runningMap = dbutil.readRecord(sql, batchId, BatchState.RUNNING.Value());

					// 本批次已经执行完的job 列表
					String queryjobsql = "select JobNam  from TDJobInfo where  BatchID='%s' and State='%s'";
					String[] success = null;
					String[] notstart = null;
					String[] retry = null;
					try {
						List<Map<String, String>> successList = dbutil.execQuery(queryjobsql, batchId, BatchState.SUCCESS.Value());
						List<Map<String, String>> notstartList = dbutil.execQuery(queryjobsql, batchId, BatchState.NOTSTART.Value());
						List<Map<String, String>> retryList = dbutil.execQuery(queryjobsql, batchId, BatchState.RETRY.Value());
						success = new String[successList.size()];
						for (int i = 0; i < successList.size(); i++) {
							// Column names are looked up in upper case throughout, as JOBNAM,
							// RUNNUM, SUCSNUM and DATA.
							success[i] = successList.get(i).get("JOBNAM");
						}
						notstart = new String[notstartList.size()];
						for (int i = 0; i < notstartList.size(); i++) {
							notstart[i] = notstartList.get(i).get("JOBNAM");
						}
						retry = new String[retryList.size()];
						for (int i = 0; i < retryList.size(); i++) {
							retry[i] = retryList.get(i).get("JOBNAM");
						}
					} catch (SQLException e) {
						logger.error(e, "获取已完成的job 列表失败");
						// A failed query skips this whole scan; the finally block still closes the
						// connection and the next scan tries again.
						return;
					}

					logger.info("批次[%s]已完成的job 列表  %s", batchId, Arrays.toString(success));
					logger.info("批次[%s]未开始的job 列表   %s ", batchId, Arrays.toString(notstart));
					logger.info("批次[%s]retry的job 列表   %s ", batchId, Arrays.toString(retry));

					// 传入未执行job和已执行job ，获取所有可执行job
					List<Job> availableJobs = batch.nextJobs(notstart, success);
					// 添加restet job.
					for (String name : retry) {
						// Jobs in RETRY are added on top of what nextJobs returns, so they are
						// resubmitted on every scan while their row stays RETRY.
						availableJobs.add(batch.getJob(name));
					}

					StringBuffer buffer = new StringBuffer();
					for (Job j : availableJobs) {
						buffer.append(j.getName()).append(",");
					}

					if (buffer.length() != 0) {
						// The trailing comma is cut off, so "A,B," is logged as "A,B".
						logger.info("批次[%s]可执行的job 列表   %s", batchId, buffer.substring(0, buffer.lastIndexOf(",")));
					} else {
						logger.info("批次[%s]可执行的job 列表   %s", batchId, buffer.toString());
					}

					int runcount = Integer.parseInt(runningMap.get("RUNNUM"));

					// 没有可执行的job，做批次完成状态，包括成功和失败
					if (runcount + availableJobs.size() == 0) {
						// Scheduling stops first, but this scan still finishes the status update
						// below.
						stop();
						int priCount = getJobCountForPri(batch);

						// FLAG '0' rows count as primary jobs and FLAG '1' rows as secondary.
						String queryPriCount = "select count(*) as sucSnum from TDJobInfo  where BatchID='%s' and  FLAG='0' and  State='%s' ";
						String querySecondCount = "select count(*) as sucSnum from TDJobInfo  where BatchID='%s' and  FLAG='1' and  State='%s' ";
						String updatebatchstatus = "update TDBatchInfo set State='%s',ENDTIME= '%s' where BatchID='%s'  and  BatchNam='%s' and appName='%s'";
						Map<String, String> priMap = dbutil.readRecord(queryPriCount, batchId, BatchState.SUCCESS.Value());
						Map<String, String> secondMap = dbutil.readRecord(querySecondCount, batchId, BatchState.SUCCESS.Value());
						int priSum = Integer.parseInt(priMap.get("SUCSNUM"));
						int secondSum = Integer.parseInt(secondMap.get("SUCSNUM"));

						// Example: 5 jobs, 3 of them primary. priSum 3 and secondSum 2 gives
						// SUCCESS; priSum 2 gives FIAL; priSum 3 and secondSum 1 gives PSCCESS,
						// since 1 < 5 - 3.
						if (priSum + secondSum == batch.getAllJobs().size()) {// 全成功
							dbutil.execUpdate(updatebatchstatus, BatchState.SUCCESS.Value(), getSystemTime(), batchId, batch.getName(),
									batchengine.getAppName());
							dbutil.commit();
							logger.info("-------------批次%s: 执行完成-------------", batchId);
							return;
						} else if (priSum < priCount) {// 主要任务某失败
							dbutil.execUpdate(updatebatchstatus, BatchState.FIAL.Value(), getSystemTime(), batchId, batch.getName(),
									batchengine.getAppName());
							dbutil.commit();
							logger.info("-------------批次%s: 执行失败-------------", batchId);
							return;
						} else if (secondSum < batch.getAllJobs().size() - priCount) {
							dbutil.execUpdate(updatebatchstatus, BatchState.PSCCESS.Value(), getSystemTime(), batchId, batch.getName(),
									batchengine.getAppName());
							dbutil.commit();
							logger.info("-------------批次%s: 执行成功 但存在次要作业未执行或执行失败------------", batchId);
							return;
						}
					}

					// 执行可运行job
					for (Job job : availableJobs) {
						logger.info("[%s]  状态改为运行中", job.getName());
						String updateRunStatus = "update TDJobInfo  set State='%s' ,STARTTIME='%s' where BatchID='%s' and JobNam='%s'";
						String querydata = "select data from  TDJobInfo where BatchID='%s' and JobNam='%s'";

						try {
							// The row is marked running and committed before submission, so the
							// next scan counts it as running and no longer sees it as not started.
							dbutil.execUpdate(updateRunStatus, BatchState.RUNNING.Value(), getSystemTime(), batchId, job.getName());
							dbutil.commit();
							// DATA is the value that genRunnable overwrites with the ETF XML when
							// a job ends, so a retried job starts from the XML it last saved.
							Map<String, String> datamap = dbutil.readRecord(querydata, batchId, job.getName());
							String data = datamap.get("DATA");
							submitJob(batchId, job.getName(), genRunnable(job), data);// 将job放到线程池运行。
						} catch (SQLException e) {
							logger.error(e, " batchId[%s]  jobNam [%s] 状态为运行中出现错误", batchId, job.getName());
							// A failed update ends this scan, and the remaining jobs wait for the
							// next one.
							return;
						}
					}
				} catch (Exception e) {
					logger.error(e, "本次调度出错");
				} finally {
					dbutil.close();
				}
			}
		}, 0, scaninterval, TimeUnit.SECONDS);

	}

	@Override
	public String getBatchName() {
		return batch.getName();
	}

	@Override
	public BatchState getBatchState() {
		return state;
	}

	private String getSystemTime() {
		// 获取系统时间
		long startTime = System.currentTimeMillis();
		Date startDate = new Date(startTime);
		// 记录系统时间，SimpleDateFormat 非线程安全，多个job线程共用时需加锁
		String systemTime;
		synchronized (simpledateFmt) {
			systemTime = simpledateFmt.format(startDate);
		}
		return systemTime;
	}

	static final String timePattern = "yyyyMMddHHmmss";

	/**
	 * Shared by all job threads, so every use must lock on it, as getSystemTime does; the pattern
	 * gives 14 digits.
	 */
	public static final SimpleDateFormat simpledateFmt = new SimpleDateFormat(timePattern);

	@Override
	public void init() {
		// 生成日志输出文件名
		getLogger();

	}

	private void getLogger() {

		logger = dyn.getInstance(LogFactory.class).createDailyLog("Batch_" + batch.getName(), "INFO");

	}

	public void submitJob(String batchId, String jobName, IJobRunner job, String data) {
		try {
			// If the pool rejects the job, the row goes back to NOTSTART; otherwise it would stay
			// RUNNING, keep runcount above zero and stop the batch from ever finishing.
			batchengine.getThreadPool().submit(createJobRunner(batchId, jobName, job, data));
		} catch (RejectedExecutionException e) {
			logger.error(e, "%s 批量忙!请增大线程池数目", batch.getName());
			// 未执行的 job 改回未开始, 下次调度再放入线程池
			try {
				dbutil.execUpdate("update TDJobInfo set State='%s' where BatchID='%s' and JobNam='%s'", BatchState.NOTSTART.Value(), batchId, jobName);
				dbutil.commit();
			} catch (SQLException e1) {
				logger.error(e1, " batchId[%s]  jobNam [%s] 状态改回未开始时出现错误", batchId, jobName);
			}
		}
	}

	// tdJobRunner 封装了作业的执行
	// 产生线程任务
	// 真正执行作业的地方，提供给线程池
	public Runnable createJobRunner(String batchId, String jobName, IJobRunner tdJobRunner, String data) {
		// Fails at once with this message instead of building a task that could not run.
		Preconditions.checkNotNull(tdJobRunner, "没有找到tdJobRunner：");

		return new Runnable() {
			// 为每个job单独定义上下文区域、日志、数据库
			DBUtil db = null;
			SqlRunnerFactory runnerFactory = null;

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// 写入上下文数据inst为DynObj
				Context.enter(dyn);

				// Example: batch "Daily", job "J1" and batch id "B7" give "Batch_Daily_J1_B7".
				String traceName = String.format("Batch_" + batch.getName() + "_%s_%s", jobName, batchId);
				logger.info("[%s]:%s 开始执行", traceName, jobName);

				// 消息上下文
				Msg.BEGIN(traceName, batchengine.getAppName(), "Batch");
				// 写入日志,mslgVal下放到下面上下文里面,msgContest
				ILog msgLogger = getTranLog(traceName);

				Attr.BEGIN();
				Var.BEGIN();
				Exp.BEGIN();

				Log.seed(msgLogger);
				// Pushes the row's DATA so that Etf.peek in genRunnable sees it.
				Etf.push(data);

				Log.info("准备数据库执行上下文!");
				DataSource ds = Context.getInstance(DataSource.class);
				// Each job gets its own DBUtil and SqlRunnerFactory, seeded into its context and
				// separate from the scan's shared dbutil; both are closed in finally.
				db = new DBUtil(ds, Context.getInstance(ILog.class));
				Context.seed(DBUtil.class, db);
				runnerFactory = new SqlRunnerFactory();
				Context.seed(SqlRunnerFactory.class, runnerFactory);

				// 真正作业执行
				try {
					tdJobRunner.execute();
					logger.info("[%s]:%s 执行完毕", traceName, jobName);
				} catch (Exception e) {
					// 如果是retry异常
					if (e instanceof TdRetryException) {
						// A retry only logs and returns here, because genRunnable has already
						// written RETRY to the row; finally still runs.
						logger.info("[%s]:%s retry", traceName, jobName);
						return;
					}
					// Other failures are only logged here, since genRunnable has already written
					// FIAL to the row.
					logger.info("[%s]:%s 执行失败", traceName, jobName);
				} finally {
					Log.info("关闭数据库......");
					try {
						DBUtil db = Context.getInstance(DBUtil.class);
						db.close();
					} catch (Exception e) {
						Log.error(e, "job 结束时关闭数据库连接发生错误");
					}
					try {
						SqlRunnerFactory runnerFactory = Context.getInstance(SqlRunnerFactory.class);
						runnerFactory.close();
					} catch (Exception e) {
						Log.error(e, "job 结束时关闭数据库连接发生错误");
					}
					// The context is left last, after the helpers looked up from it have been
					// closed.
					Context.exit();
				}
			}
		};
	}

	// 获取日志，并设置到上下文，用于打印交易日志
    private ILog getTranLog(String trcFileName) {

        // In the TOOL stage a DEBUG console logger is returned and nothing is seeded; otherwise a
        // message logger for this trace is seeded and set, together with MsgContext, to log_level.
        if (stage == Stage.TOOL)
            return Loggers.consoleLogger("BatchJob", "DEBUG");
        Log.seed(((IDailyLog) logger).createMsgLogger(trcFileName, "INFO"));
        TdLogger tranLogger = (TdLogger) Context.getInstance(ILog.class);
        tranLogger.setLogLevel(log_level);

        MsgContext mctx = Context.getInstance(MsgContext.class);
        mctx.setLog_level(log_level);

        return tranLogger;

    }

	/**
	 * The job's outcome goes to its row as SUCCESS, RETRY or FIAL, with end time and ETF XML; a
	 * retry is rethrown as TdRetryException so createJobRunner can tell it apart.
	 */
	public IJobRunner genRunnable(Job job) {
		return new IJobRunner() {

			@Override
			public void execute() throws Exception {
				String updateRunStatus = "update TDJobInfo  set State='%s' , ENDTIME= '%s' , data='%s' where BatchID='%s' and  JobNam='%s' ";
				// 将etf得xml保存在data中
				String xml = Etf.peek().asXML();

				try {
					batch.runJob(job.getName());
					// The XML is read again after the run so that the saved data includes changes
					// the job made.
					xml = Etf.peek().asXML();
					DB.execUpdate(updateRunStatus, BatchState.SUCCESS.Value(), getSystemTime(), xml, batchId, job.getName());
					Log.info("[%s] 执行完成 ", job.getName());
				} catch (Exception e) {
					// 如果是retry异常
					if (e instanceof TdRetryException) {
						Log.info("batchId[%s]  jobNam [%s] retry ", batchId, job.getName());
						try {
							xml = Etf.peek().asXML();
							DB.execUpdate(updateRunStatus, BatchState.RETRY.Value(), getSystemTime(), xml, batchId, job.getName());
						} catch (SQLException e1) {
							Log.error(e1, "batchId[%s]  jobNam [%s] 更新状态为失败时出现错误", batchId, job.getName());
						}
						// A new TdRetryException is thrown instead of a wrapping Exception, so the
						// instanceof check in createJobRunner still matches.
						throw new TdRetryException(job.getName() + "  retry");
					}
					Log.error(e, "batchId[%s]  jobNam [%s] 执行失败 ", batchId, job.getName());
					try {
						xml = Etf.peek().asXML();
						DB.execUpdate(updateRunStatus, BatchState.FIAL.Value(), getSystemTime(), xml, batchId, job.getName());
					} catch (SQLException e1) {
						Log.error(e1, "batchId[%s]  jobNam [%s] 更新状态为失败时出现错误", batchId, job.getName());
					}
					throw new Exception(e);
				}
			}
		};
	}

	/**
	 * Counts jobs not marked secondary; for example, 5 jobs with 2 secondary give 3.
	 */
	private int getJobCountForPri(IBatch batch) {
		int i = 0;
		for (Job job : batch.getAllJobs()) {
			if (!job.isSecondary()) {
				i++;
			}
		}
		return i;
	}

	private DBUtil getDb() {

		// Built on first use from the context's DataSource and reused on later calls.
		if (dbutil == null) {
			DataSource ds = Context.getInstance(DataSource.class);
			dbutil = new DBUtil(ds, logger);
		}
		return dbutil;
	}

	@Override
	public String getBatchId() {
		return batchId;
	}
}
