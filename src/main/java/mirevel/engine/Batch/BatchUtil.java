/*
 * Drives a batch through repeated calls and reports the outcome by throwing. With no stored batch
 * ID the batch is started; with the restart flag at "0" it is restarted and the flag is set to
 * "1"; otherwise its state is read from TDBatchInfo. TdRetryException asks the caller to call
 * again and TdFailException ends the job. A normal return means the state was none of failed, not
 * started, running or retrying.
 */
package mirevel.engine.Batch;

import java.sql.SQLException;
import java.util.Map;

import mirevel.app.IApp;
import mirevel.context.Context;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class BatchUtil {
	/**
	 * A trimmed value of "0" triggers a restart.
	 */
	public static final String RESTART = "_RESTART_";
	public static final String RESTART_0 = "0";
	/**
	 * Key suffix for the batch ID: app "a" and batch "b" give the key "a_b__BATCHID_".
	 */
	public static final String DBATCHID = "_BATCHID_"; // BATCHID

	public static void jobFail(String msg) throws TdFailException {
		throw new TdFailException(msg);
	}

	public static void jobRetry(String msg) throws TdRetryException {
		throw new TdRetryException(msg);
	}

	/**
	 * The app name comes from the context. Unlike the other overload, BatchAtc gets null for the
	 * app, and the state is logged.
	 */
	public static void callBatch(String batchname) throws Exception {
		IApp app = Context.getInstance(IApp.class);
		String appname = app.getName();
		String restart = Etf.getChildValue(RESTART);
		String batchid = Etf.getChildValue(appname + "_" + batchname + "_"
				+ DBATCHID);

		if (batchid == null || batchid.trim().length() == 0) {

			BatchAtc.startBatch(batchname, null, null);
			jobRetry(batchid + ":  retry");
		} else {

			if (restart != null && restart.trim().equals(RESTART_0)) {

				BatchAtc.restartBatch(batchname, batchid, null, null);
				// The flag is set to "1" so the next call checks the state instead of restarting
				// again.
				Etf.setChildValue(RESTART, "1");
				jobRetry(batchid + ":  retry");
			} else {
				String sql = "select state from TDBatchInfo where BatchID='%s'";
				Map<String, String> map;
				try {
					map = DB.readRecord(sql, batchid);

					String state = map.get("STATE");
					Log.info("state[%s]", state);
					// Any state outside these four returns normally.
					if (state.equals(BatchState.FIAL.Value()) || state.equals(BatchState.NOTSTART.Value())) {
						jobFail(batchid + ":  运行失败");
					} else if (state.equals(BatchState.RUNNING.Value()) || state.equals(BatchState.RETRY.Value())) {
						jobRetry(batchid + ":  retry");
					}
				} catch (SQLException e) {
					Log.error(e, "查询BatchID[%s] 失败", batchid);
					// SQL errors are wrapped so they are not taken for a retry or a fail.
					throw new Exception(e);
				}

			}
		}
	}

	public static void callBatch(String appname, String batchname)
			throws Exception {
		String batchid = Etf.getChildValue(appname + "_" + batchname + "_"
				+ DBATCHID);
		String restart = Etf.getChildValue(RESTART);
		if (batchid == null || batchid.trim().length() == 0) {

			BatchAtc.startBatch(batchname, appname, null);
			jobRetry(batchid + ":  retry");
		} else {
			if (restart != null && restart.trim().equals(RESTART_0)) {

				BatchAtc.restartBatch(batchname, batchid, appname, null);
				Etf.setChildValue(RESTART, "1");
				jobRetry(batchid + ":  retry");
			} else {
				String sql = "select state from TDBatchInfo where BatchID='%s'";
				Map<String, String> map;
				try {
					map = DB.readRecord(sql, batchid);

					String state = map.get("STATE");
					if (state.equals(BatchState.FIAL.Value()) || state.equals(BatchState.NOTSTART.Value())) {
						jobFail(batchid + ":  运行失败");
					} else if (state.equals(BatchState.RUNNING.Value()) || state.equals(BatchState.RETRY.Value())) {
						jobRetry(batchid + ":  retry");
					}
				} catch (SQLException e) {
					Log.error(e, "查询BatchID[%s] 失败", batchid);
					throw new Exception(e);
				}

			}
		}

	}
}
