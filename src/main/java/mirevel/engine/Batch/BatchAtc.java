/*
 * Starts and restarts named batches, either for an application's batch engine or for the server's
 * own system engine, and reports 0 on success or -1 on a caught failure. Each of the four entry
 * points first confirms that the batch exists and that checkBatchRunner does not throw. A start
 * builds a batch id and an input XML, then records the batch and its jobs through insertBatchJobs.
 * A restart confirms that a failed record exists, then resets the rows through updateBatchJobs. In
 * both cases the engine is called only after these database writes have been committed.
 */
package mirevel.engine.Batch;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.Batch.IBatch;
import mirevel.Batch.bean.Job;
import mirevel.annotations.Optional;
import mirevel.app.IApp;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.AppEngine;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

/**
 * Holds no instance state; the only shared mutable member is simpledateFmt, which is used only
 * inside a synchronized block.
 */
public class BatchAtc {
	/**
	 * 
	 * @param batchName
	 *            批次名
	 * @param APPNAME
	 *            应用名
	 * @param INPUT
	 *            传递到批量中的 参数 格式 PARAM1|PARAM2|…|PARAMn
	 * @return 批次发起状态结果 发布成功为 0 发布失败为-1
	 */
	@Named("startBatch")
	public static int startBatch(@Named("batchName") String batchName,
			@Named("APPNAME") @Optional String APPNAME, @Named("INPUT") @Optional String INPUT) {

		BatchEngine batchEngine;
		String batchId;
		Element input;
		Log.info("批次[%s] 开始 发起    INPUT[%s]", batchName, INPUT);

		// A null, empty or whitespace-only APPNAME uses the BatchEngine from the current context;
		// any other value fetches the engine that belongs to that application through AppEngine.
		if (APPNAME == null || APPNAME.trim().length() <= 0) {
			batchEngine = Context.getInstance(BatchEngine.class);
		} else {
			batchEngine = Context.getInstance(AppEngine.class).getApp(APPNAME)
					.getInstance(BatchEngine.class);
		}

		// An unknown batch name returns -1 before anything is written to Etf or the database.
		if (!batchEngine.hasBatch(batchName)) {
			Log.info("批次[%s]不存在", batchName);
			return -1;
		}

		try {
			// checkBatchRunner reports problems only by throwing, so any exception here aborts the
			// start with -1.
			batchEngine.checkBatchRunner(batchName);
		} catch (Exception e) {
			Log.error(e,"批次[%s] 对应的batchRunner 不存在或正在运行中", batchName);
			return -1;
		}

		String appName = ""; 
		// The same blank test as above, so an omitted APPNAME falls back to the current IApp's
		// name, and the id and records always carry a concrete application name.
		if (APPNAME == null || APPNAME.trim().length() == 0) {
			appName = Context.getInstance(IApp.class).getName();
		} else {
			appName = APPNAME;
		}
		
		// 应用名+批次名+系统日期
		batchId = appName + batchName + getSystemTime();

		try {
			// The tag name is appName_batchName_ followed by BatchUtil.DBATCHID, but the batch id
			// itself has no separators: app "A", batch "B" gives "AB" plus a 14-digit timestamp.
			// Two starts of the same batch within one second therefore produce the same id.
			input = DocumentHelper.parseText("<ROOT></ROOT>").getRootElement();
			input.addElement(appName + "_" + batchName + "_" + BatchUtil.DBATCHID)
					.setText(batchId);
			
			// Stores the new id in Etf under the same key as the XML tag, so code reading Etf sees
			// the id as well as the engine input.
			Etf.setChildValue(appName + "_" + batchName + "_" + BatchUtil.DBATCHID, batchId);
		
			
			if (INPUT != null && INPUT.trim().length() != 0) {
				// The pipe is escaped because split takes a regex, and split drops trailing empty
				// pieces. Each piece is an Etf key: INPUT "acct|amt" adds <ACCT> and <AMT>, and
				// their values come from Etf.getChildValue("acct") and Etf.getChildValue("amt"),
				// the original case.
				String[] parms = INPUT.split("\\|");
				for (String element : parms) {
					input.addElement(element.toUpperCase()).setText(Etf.getChildValue(element));
				}
				Log.info("传到批量的参数[%s]", input.asXML());
			}
		} catch (DocumentException e) {
			Log.error(e,"");
			return -1;
		}

		try {
			// The serialized input becomes the data column of the batch row and of every job row,
			// and these rows are committed before the engine is asked to start.
			insertBatchJobs(batchId, batchEngine.getBatch(batchName), appName,
					input.asXML());
		} catch (Exception e) {
			Log.error(e,"插入batch 信息 出错");
			return -1;
		}

		try {
			// If the engine throws here, the committed rows stay in the NOTSTART state; only -1 is
			// returned.
			batchEngine.startBatch(batchId, batchName, input);
			Log.info("批次名[%s] 批次ID [%s] 发起成功", batchName, batchId);
			return 0;

		} catch (Exception e) {
			Log.error(e,"批次名[%s] 批次ID [%s]  执行 出错", batchName, batchId);
			return -1;
		}
	}

	/**
	 * 
	 * @param batchName
	 *            批次名
	 * @param batchId
	 * @param APPNAME
	 *            应用名
	 * @param INPUT
	 *            未使用
	 * @return 批次发起状态结果 发布成功为 0 发布失败为-1
	 * @throws Exception
	 */
	@Named("restartBatch")
	public static int restartBatch(@Named("batchName") String batchName,
			@Named("batchId") String batchId, @Named("APPNAME") @Optional String APPNAME,
			@Named("INPUT") @Optional String INPUT) throws Exception {

		BatchEngine batchEngine;
		Log.info("批次[%s] 重新发起  ", batchName);
		// Engine selection follows the same rule as in startBatch: a blank APPNAME means the
		// context's own engine.
		if (APPNAME == null || APPNAME.trim().length() <= 0) {
			batchEngine = Context.getInstance(BatchEngine.class);
		} else {
			// 应用引擎
			AppEngine appEngine = Context
					.getInstance(AppEngine.class);
			IApp app = appEngine.getApp(APPNAME);
			batchEngine = app.getInstance(BatchEngine.class);
		}

		if (!batchEngine.hasBatch(batchName)) {
			Log.info("批次[%s]不存在", batchName);
			return -1;
		}
		try {
			batchEngine.checkBatchRunner(batchName);
		} catch (Exception e) {
			Log.error(e,"批次[%s] 对应的batchRunner 不存在或正在运行中", batchId);
			return -1;
		}

		String appName = "";
		if (APPNAME == null || APPNAME.trim().length() == 0) {
			appName = Context.getInstance(IApp.class).getName();
		} else {
			appName = APPNAME;
		}

		// The four %s slots line up with the array passed below: id, batch name, app name, and
		// then the failed-state value.
		String strSql = "select BatchID from TDBatchInfo where BATCHID='%s' "
				+ "and BatchNam= '%s' and appName= '%s' and State= '%s' ";

		/**
		 * 从数据库中查询状态为失败的批次记录
		 */
		Map<String, String> map = null;
		try {

			map = DB.readRecord(strSql, new String[] { batchId, batchName,
					appName, BatchState.FIAL.Value() });
		} catch (SQLException e) {
			Log.error(e,"%s查询批次信息报错", batchId);
			return -1;
		}
		// A restart proceeds only when a record for this id, name and app is in the failed state;
		// otherwise it returns -1 and nothing is changed.
		if (map == null || map.size() == 0) {
			Log.error("%s 没有要重新发起的批次", batchName);
			return -1;
		}
		try {
			// Rows are reset to NOTSTART and committed before the engine restarts, so the engine
			// never runs against rows still marked failed.
			updateBatchJobs(batchId, batchEngine.getBatch(batchName), appName);
		} catch (Exception e) {
			Log.error(e,"%s " + " 更新batch 信息 出错", batchId);
			return -1;
		}

		try {
			// The restart receives an empty ROOT element, so INPUT plays no part; each job's
			// stored data, rewritten by updateBatchJobs, carries its earlier input.
			Element input = DocumentHelper.parseText("<ROOT></ROOT>")
					.getRootElement();
			batchEngine.restartBatch(batchId, batchName, input);
			Log.info("批次ID [%s] 对应的批次[%s]重新发起成功", batchId, batchName);
			return 0;
		} catch (Exception e) {
			Log.error(e,"批次ID [%s] 对应的批次[%s]重新发起失败", batchId, batchName);
			return -1;
		}
	}

	/**
	 * 
	 * @param batchName
	 *            批次名
	 * @param batchId
	 * @param INPUT
	 *            未使用
	 * @return 批次发起状态结果 发布成功为 0 发布失败为-1
	 * @throws Exception
	 */
	@Named("restartSysBatch")
	public static int restartSysBatch(@Named("batchName") String batchName,
			@Named("batchId") String batchId, @Named("INPUT") @Optional String INPUT)
					throws Exception {
		BatchEngine batchEngine;
		Log.info("系统批次[%s] 重新发起  ", batchName);
		// System batches always use the engine held by ServerImpl; there is no application choice.
		batchEngine = Context.getInstance(ServerImpl.class).getInstance(
				BatchEngine.class);

		if (!batchEngine.hasBatch(batchName)) {
			Log.info("系统批次[%s]不存在", batchName);
			return -1;
		}
		try {
			batchEngine.checkBatchRunner(batchName);
		} catch (Exception e) {
			Log.error(e,"系统批次[%s] 对应的batchRunner 不存在或正在运行中");
			return -1;
		}

		// The app name comes from the engine rather than the caller, so the failed-record lookup
		// uses the system engine's own name.
		String appName = batchEngine.getAppName();

		String strSql = "select BatchID from TDBatchInfo where BATCHID='%s' "
				+ "and BatchNam= '%s' and appName= '%s' and State= '%s' ";
		Map<String, String> map = null;
		try {

			map = DB.readRecord(strSql, new String[] { batchId, batchName,
					appName, BatchState.FIAL.Value() });
		} catch (SQLException e) {
			Log.error(e,"%s查询批次信息报错", batchId);
			return -1;
		}
		if (map == null || map.size() == 0) {
			Log.error("%s 没有要重新发起的批次", batchName);
			return -1;
		}
		try {
			updateBatchJobs(batchId, batchEngine.getBatch(batchName), appName);
		} catch (Exception e) {
			Log.error(e,"%s " + " 更新batch 信息 出错", batchId);
			return -1;
		}

		try {
			Element input = DocumentHelper.parseText("<ROOT></ROOT>")
					.getRootElement();
			batchEngine.restartBatch(batchId, batchName, input);
			Log.info("批次ID [%s] 对应的批次[%s]重新发起成功", batchId, batchName);
			return 0;
		} catch (Exception e) {
			Log.error(e,"批次ID [%s] 对应的批次[%s]重新发起失败", batchId, batchName);
			return -1;
		}

	}

	/**
	 * Follows startBatch step by step, except that the engine comes from ServerImpl and the
	 * application name comes from that engine.
	 */
	@Named("startSysBatch")
	public static int startSysBatch(@Named("batchName") String batchName,
			@Named("INPUT") @Optional String INPUT) throws Exception {
		BatchEngine batchEngine;
		String batchId;
		Element input;
		Log.info("系统批次[%s] 开始 发起    INPUT[%s]", batchName, INPUT);
		batchEngine = Context.getInstance(ServerImpl.class).getInstance(
				BatchEngine.class);

		if (!batchEngine.hasBatch(batchName)) {
			Log.info("系统批次[%s]不存在", batchName);
			return -1;
		}

		try {
			batchEngine.checkBatchRunner(batchName);
		} catch (Exception e) {
			Log.error(e,"系统批次[%s] 对应的batchRunner 不存在或正在运行中", batchName);
			return -1;
		}

		String appName = batchEngine.getAppName();

		// 应用名+批次名+系统日期
		batchId = appName + batchName + getSystemTime();

		try {
			input = DocumentHelper.parseText("<ROOT></ROOT>").getRootElement();
			input.addElement(appName + "_" + batchName + "_" + BatchUtil.DBATCHID)
					.setText(batchId);

			Etf.setChildValue(appName + "_" + batchName + "_" + BatchUtil.DBATCHID,
					batchId);
			if (INPUT != null && INPUT.trim().length() != 0) {
				String[] parms = INPUT.split("\\|");
				for (String element : parms) {
					input.addElement(element.toUpperCase()).setText(
							Etf.getChildValue(element));
				}

				Log.info("传到批量的参数[%s]", input.asXML());
			}
		} catch (DocumentException e) {
			Log.error(e,"");
			return -1;
		}

		try {
			insertBatchJobs(batchId, batchEngine.getBatch(batchName), appName,
					input.asXML());
		} catch (Exception e) {
			Log.error(e,"插入batch 信息 出错");
			return -1;
		}

		try {
			batchEngine.startBatch(batchId, batchName, input);
			Log.info("批次名[%s] 批次ID [%s] 发起成功", batchName, batchId);
			return 0;

		} catch (Exception e) {
			Log.error(e,"批次名[%s] 批次ID [%s]  执行 出错", batchName, batchId);
			return -1;
		}

	}

	// 将batch对应的所有job放入数据库,如果失败进行回滚
	public static void insertBatchJobs(String batchid, IBatch batch,
			String appname, String data) throws Exception {
		// Inserts one TDBatchInfo row and one TDJobInfo row per job, all in NOTSTART with empty
		// start and end times and the same data XML, and then commits once.
		Log.info("开始往数据库 插入 batch 信息");
		// 批次信息插入数据库 TDBatchInfo
		String strSql = "insert into TDBatchInfo"
				+ "(BatchID,BatchNam,StartTime,EndTime,State,appName,data) "
				+ "values ('%s','%s','%s','%s','%s','%s','%s')";
		try {

			// startTime 和 endTime 写入空值
			DB.execUpdate(strSql, new String[] { batchid, batch.getName(), "",
					"", BatchState.NOTSTART.Value(), appname, data });
		} catch (SQLException e) {
			Log.error(e,"插入批次信息报错");
			throw new Exception(e);
		}
		// job信息插入数据库 TDJobInfo
		String sql = "insert into TDJobInfo(BatchID,JobNam,PreJobNam,StartTime,flag,EndTime,State,data) values "
				+ "('%s','%s','%s','%s','%s','%s','%s','%s')";

		for (Job job : batch.getAllJobs()) {
			// Dependencies are joined with commas, so {"J1","J2"} is stored as "J1,J2", and a job
			// with no dependencies gets "".
			String depends = arrayToString(job.getDepends());
			// "1" marks a job whose isSecondary() is true, and "0" marks any other job.
			String flag = job.isSecondary() ? "1" : "0";
			try {
				// startTime 和 endTime 写入空值
				DB.execUpdate(sql, new String[] { batchid, job.getName(),
						depends, "", flag, "", BatchState.NOTSTART.Value(),
						data });

			} catch (SQLException e) {
				Log.error(e,"插入jobs 时 jobName[%s]失败  ", job.getName());

				// Nothing has been committed yet in this method, so the rollback undoes the rows
				// inserted by this call; if the rollback fails, it is the insert error, not the
				// rollback error, that is wrapped and thrown.
				try {
					DB.rollback();
				} catch (SQLException e1) {
					Log.error(e1,"回滚数据时 失败  ", job.getName());
					throw new Exception(e);
				}
				throw new Exception(e);

			}

		}
		try {
			// This single commit makes the batch row and all job rows visible together.
			DB.commit();
		} catch (SQLException e) {
			Log.error(e," 数据库提交失败");
			throw new Exception(e);
		}

	}

	// 将执行失败的batch对应的所有job更新进入数据库,如果失败进行回滚
	public static void updateBatchJobs(String batchid, IBatch batch,
			String appName) throws Exception {
		Log.info("%s 将失败状态更改为未开始", batchid);
		// The hard-coded '02' means that only rows whose STATE is literally '02' are reset to
		// NOTSTART.
		String batchsql = "update TDBatchInfo set STATE =  '%s'  where BATCHID= '%s' and STATE='02' ";
		String sql = "update TDJobInfo set STATE = '%s' , data= '%s' where BATCHID= '%s' and JobNam= '%s' and STATE='02' ";
		String sqldata = "select JOBNAM, data from TDJobInfo   where BATCHID= '%s' and STATE='02' ";
		// 批次信息更新数据库 TDBatchInfo
		try {

			DB.execUpdate(batchsql, new String[] {
					BatchState.NOTSTART.Value(), batchid });
		} catch (Exception e) {

			Log.error(e,"%s 更新批次信息报错", batchid);
			throw new Exception(e);
		}

		// job信息更新数据库 TDJobInfo
		try {
			// Each result map is read with the keys "DATA" and "JOBNAM".
			List<Map<String, String>> list = DB.execQuery(sqldata,
					new String[] { batchid });

			Element e ;
			for (Map<String, String> map : list) {

				String data = map.get("DATA");
				
				// Each job's stored XML is parsed, and its RESTART element is set to RESTART_0, or
				// added if it is absent, so a restarted job always carries that marker.
				e = DocumentHelper.parseText(data).getRootElement();
				if (e.element(BatchUtil.RESTART) != null) {
					e.element(BatchUtil.RESTART).setText(BatchUtil.RESTART_0);
				}else{
					e.addElement(BatchUtil.RESTART).setText(BatchUtil.RESTART_0);
				}
				// Writes the state and the rewritten XML back for that one job name, again only
				// while its state is '02'.
				DB.execUpdate(sql, new String[] { BatchState.NOTSTART.Value(),e.asXML(), batchid, map.get("JOBNAM") });
			}

		} catch (Exception e) {
			Log.error(e,"%s   更新失败的    jobs ", batchid);
			try {
				// A parse or update failure on any job rolls back the uncommitted job updates; the
				// original error is the one that is rethrown.
				DB.rollback();
			} catch (SQLException e1) {
				Log.error(e1,"%s 更新失败的  jobs 回滚数据库时失败 ", batchid);
				throw new Exception(e);
			}
			throw new Exception(e);

		}

		try {
			DB.commit();
		} catch (SQLException e) {
			Log.error(e," 数据库提交失败");
			throw new Exception(e);
		}
	}

	/**
	 * Returns "" for a null or empty array. Otherwise it appends each item with a trailing comma
	 * and removes the last comma: {"A","B"} builds "A,B," and returns "A,B".
	 */
	private static String arrayToString(String[] items) {
		StringBuffer buffer = new StringBuffer();
		if (items == null || items.length == 0) {
			return "";
		}
		for (String item : items) {
			buffer.append(item).append(",");

		}
		buffer.deleteCharAt(buffer.lastIndexOf(","));
		return buffer.toString();

	}

	/**
	 * 获取当前系统时间
	 * 
	 * @return
	 */
	private static String getSystemTime() {
		long startTime = System.currentTimeMillis();

		// 获取系统日期时间
		Date startDate = new Date(startTime);
		// 格式化日期时间
		String systemTime;
		// SimpleDateFormat keeps internal state while formatting, so the shared instance is locked
		// for concurrent callers; the pattern yields 14 digits at one-second resolution.
		synchronized (simpledateFmt) {
			systemTime = simpledateFmt.format(startDate);
		}
		return systemTime;
	}

	/**
	 * 统一使用SimpleDateFormat时使用的时间格式
	 */
	static final String timePattern = "yyyyMMddHHmmss";
	/**
	 * 统一使用的SimpleDateFormat
	 */
	public final static SimpleDateFormat simpledateFmt = new SimpleDateFormat(
			timePattern);
}
