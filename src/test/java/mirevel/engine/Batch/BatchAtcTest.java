/*
 * Drives batch jobs end to end through one server booted once for the class, sending console
 * commands with server.call and polling the TDBatchInfo and TDJobInfo tables for the results. The
 * shared DBUtil reads through the server's own DataSource. Every helper closes it after reading,
 * so the next read starts a new transaction and sees rows committed since. A started batch is
 * found by diffing batch ids before and after the command. Its end is awaited by polling its state
 * until the code is 01, 02 or 06.
 */
package mirevel.engine.Batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mirevel.Batch.IBatch;
import mirevel.Batch.bean.Job;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.db.DBUtil;
import mirevel.engine.AppEngine;
import mirevel.log.ILog;
import mirevel.util.TdThreadPool;

/** The batch jobs through the server started from example/, as its console calls them. */
public class BatchAtcTest {

	private static ServerImpl server;

	private static DBUtil db;

	@BeforeClass
	public static void boot() throws Exception {
		// a folder with no dot in the batch directory is passed over
		new File("batch/old").mkdir();
		// Booted once and shared by every test; stop() shuts it down after the last test.
		server = ServerImpl.boot();
		db = new DBUtil(server.getInstance(DataSource.class), server.getInstance(ILog.class));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		new File("batch/old").delete();
	}

	/** Runs a console command that starts a batch, and gives the id of the batch that it started. */
	private static String start(String command, String batchName, String app) throws Exception {
		String ids = "select BatchID from TDBatchInfo where BatchNam='%s' and appName='%s'";
		Set<String> before = new HashSet<>();
		db.execQuery(ids, batchName, app).forEach(row -> before.add(row.get("BATCHID")));
		// The command must answer "0". Any id not seen before belongs to the batch it started.
		assertEquals("0", server.call(command));
		for (Map<String, String> row : db.execQuery(ids, batchName, app)) {
			if (!before.contains(row.get("BATCHID"))) {
				// Ends the read transaction before returning, as every helper does.
				db.close();
				return row.get("BATCHID");
			}
		}
		throw new AssertionError("no batch started by " + command);
	}

	/**
	 * Gives null when no row has this id, because readRecord then returns an empty map; the insert
	 * test relies on this.
	 */
	private static String state(String batchId) throws Exception {
		try {
			return db.readRecord("select State from TDBatchInfo where BatchID='%s'", batchId).get("STATE");
		} finally {
			db.close();
		}
	}

	private static String waitEnd(String batchId) throws Exception {
		// 300 polls spaced 100 ms apart give a batch about 30 seconds to reach one of the three
		// end codes.
		for (int i = 0; i < 300; i++) {
			String state = state(batchId);
			if (state.equals("01") || state.equals("02") || state.equals("06")) {
				return state;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(batchId + " did not end");
	}

	/**
	 * Keys come back upper-cased: STATE, STARTTIME and DATA.
	 */
	private static Map<String, String> job(String batchId, String jobName) throws Exception {
		try {
			return db.readRecord("select State, StartTime, data from TDJobInfo where BatchID='%s' and JobNam='%s'", batchId, jobName);
		} finally {
			db.close();
		}
	}

	@Test
	public void startLoadsSysAndAppBatchesAndAnswersTheConsole() throws Exception {
		assertTrue(server.getInstance(BatchEngine.class).hasBatch("Daily"));
		assertTrue(server.getInstance(AppEngine.class).getApp("shop").getInstance(BatchEngine.class).hasBatch("Report"));
		assertEquals("unknown command: stats", server.call("stats"));
		assertEquals("missing batchName", server.call("startSysBatch"));
	}

	@Test
	public void startSysBatchRunsJobsInDependencyOrder() throws Exception {
		String id = start("startSysBatch batchName=Daily", "Daily", "sys");
		assertEquals("01", waitEnd(id));
		// a scan a second: each job starts a scan after the ones it depends on
		String load = job(id, "LOAD").get("STARTTIME");
		String check = job(id, "CHECK").get("STARTTIME");
		// Start times are compared as strings, and they must rise strictly from LOAD to CHECK to
		// REPORT.
		assertTrue(load.compareTo(check) < 0 && check.compareTo(job(id, "REPORT").get("STARTTIME")) < 0);
		assertTrue(job(id, "LOAD").get("DATA").contains("<LOADED>yes</LOADED>"));
		assertTrue(job(id, "REPORT").get("DATA").contains("<DONE>3</DONE>"));
	}

	@Test
	public void startBatchPassesInputToTheAppBatch() throws Exception {
		// The DAY value contains an apostrophe, and the assertion expects it unchanged in the
		// TOTAL job's data.
		String id = start("startBatch batchName=Report APPNAME=shop INPUT=DAY DAY=New_Year's_Eve", "Report", "shop");
		assertEquals("01", waitEnd(id));
		assertTrue(job(id, "TOTAL").get("DATA").contains("<TOTAL>sales of New_Year's_Eve</TOTAL>"));
	}

	@Test
	public void aJobThatTheBusyPoolRefusedRunsOnALaterScan() throws Exception {
		TdThreadPool pool = server.getInstance(BatchEngine.class).getThreadPool();
		CountDownLatch busy = new CountDownLatch(1);
		try {
			// Submits tasks that block on the latch until the pool rejects one; the empty catch is
			// the loop's only exit, and the pool is then full.
			while (true) {
				pool.submit(() -> {
					busy.await();
					return null;
				});
			}
		} catch (RejectedExecutionException full) {
		}
		String id = start("startSysBatch batchName=Partly", "Partly", "sys");
		// Keeps the pool full for about a second and a half while the batch is already running,
		// then frees it.
		Thread.sleep(1500);
		busy.countDown();
		// Partly still ends with 06, the code it reaches with a free pool in the tests below, so
		// the refused job was run once room came back.
		assertEquals("06", waitEnd(id));
	}

	@Test
	public void failingPrimaryJobFailsBatchFailingSecondaryOneLeavesItPartlySuccessful() throws Exception {
		// Both batches are started before either is awaited, so they run at the same time.
		String partly = start("startSysBatch batchName=Partly", "Partly", "sys");
		String flaky = start("startSysBatch batchName=Flaky", "Flaky", "sys");
		assertEquals("06", waitEnd(partly));
		assertEquals("02", job(partly, "NOTIFY").get("STATE"));
		assertEquals("02", waitEnd(flaky));
		assertEquals("01", job(flaky, "FIRST").get("STATE"));
		assertEquals("02", job(flaky, "SECOND").get("STATE"));
	}

	@Test
	public void restartRerunsTheFailedJobsOfASysAndAnAppBatch() throws Exception {
		String sys = start("startSysBatch batchName=Flaky", "Flaky", "sys");
		String app = start("startBatch batchName=Flaky APPNAME=shop", "Flaky", "shop");
		assertEquals("02", waitEnd(sys));
		assertEquals("02", waitEnd(app));
		// Each restart names the failed run's id, and both runs then end with 01.
		assertEquals("0", server.call("restartSysBatch batchName=Flaky batchId=" + sys));
		assertEquals("0", server.call("restartBatch batchName=Flaky APPNAME=shop batchId=" + app));
		assertEquals("01", waitEnd(sys));
		assertEquals("01", waitEnd(app));
		assertTrue(job(sys, "SECOND").get("DATA").contains("<_RESTART_>0</_RESTART_>"));
	}

	@Test
	public void callBatchWaitsForTheCalledBatchAndEndsAsItDid() throws Exception {
		String id = start("startSysBatch batchName=CallShop", "CallShop", "sys");
		assertEquals("01", waitEnd(id));
		String data = job(id, "CALL").get("DATA");
		// The greedy regex keeps only the text between the shop_Report__BATCHID_ tags, which is
		// the id of the batch that CALL started.
		String called = data.replaceAll(".*<shop_Report__BATCHID_>(.*)</shop_Report__BATCHID_>.*", "$1");
		assertEquals("01", state(called));
	}

	@Test
	public void unknownBatchAndRestartOfABatchThatDidNotFailGiveMinusOne() throws Exception {
		// Unknown batch names answer -1, for sys and for an app. So does restarting a batch that
		// ended with 06.
		assertEquals("-1", server.call("startSysBatch batchName=Nightly"));
		assertEquals("-1", server.call("startBatch batchName=Nightly APPNAME=shop"));
		String id = start("startSysBatch batchName=Partly", "Partly", "sys");
		assertEquals("06", waitEnd(id));
		assertEquals("-1", server.call("restartSysBatch batchName=Partly batchId=" + id));
	}

	@Test
	public void failedInsertOfABatchsRowsIsRolledBack() throws Exception {
		IBatch batch = new IBatch() {
			public String getName() {
				return "Broken";
			}

			public List<Job> getAllJobs() {
				// The test expects inserting this 101-character job name to fail.
				return List.of(new Job("J".repeat(101), new String[0], false));
			}

			public void runJob(String name) {
			}
		};
		String id = "sysBroken" + System.currentTimeMillis();
		// Binds the server's context and seeds this test's DBUtil, so insertBatchJobs uses the
		// same connection; the finally block always exits the context.
		Context.enter(server);
		try {
			Context.seed(DBUtil.class, db);
			BatchAtc.insertBatchJobs(id, batch, "sys", "<ROOT/>");
			fail("the job's insert should fail");
		} catch (Exception expected) {
			// A null state means no batch row with this id is visible after the failed insert.
			assertEquals(null, state(id));
		} finally {
			Context.exit();
		}
	}

	@Test
	public void endOfInputStopsTheEngines() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// One command, then end of input. main returns once the input is used up, and only the
		// command's "0" is printed.
		System.setIn(new ByteArrayInputStream("startSysBatch batchName=Daily\n".getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			ServerImpl.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("0", printed.toString().trim());
		// The newest Daily row by start time is the one the command above started.
		String id = db.readRecord("select BatchID from TDBatchInfo where BatchNam='Daily' order by StartTime desc")
				.get("BATCHID");
		// a running Daily ends within 3 scans; stopped, it stays running
		Thread.sleep(4500);
		assertEquals("03", state(id));
	}
}
