/*
 * Checks three rules the batch jobs rely on. The first is the choice of next jobs from an
 * anonymous IBatch of three jobs. The second is how DslToJava parses job headers and bodies and
 * rejects unknown lines. The third is that DBUtil keeps writes uncommitted until close(), rolls
 * them back on request, and can be used again afterwards.
 */
package mirevel.Batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import mirevel.Batch.bean.Job;
import mirevel.convert.DslToJava;
import mirevel.db.DBUtil;
import mirevel.log.Loggers;

/** The rules that the batch jobs rest on: the next jobs, the language's parse, and DBUtil's transactions. */
public class BatchRulesTest {

	@Test
	public void nextJobsAreTheNotStartedOnesWhoseDependenciesAllSucceeded() {
		IBatch batch = new IBatch() {
			public String getName() {
				return "Daily";
			}

			public List<Job> getAllJobs() {
				return List.of(new Job("LOAD", new String[0], false), new Job("CHECK", new String[] { "LOAD" }, false),
						new Job("REPORT", new String[] { "LOAD", "CHECK" }, false));
			}

			public void runJob(String name) {
			}
		};
		List<String> next = new ArrayList<>();
		// CHECK depends only on LOAD, which is in the second array, so it is chosen. REPORT also
		// needs CHECK and is left out. With an empty second array, nothing qualifies.
		batch.nextJobs(new String[] { "CHECK", "REPORT" }, new String[] { "LOAD" }).forEach(job -> next.add(job.getName()));
		assertEquals(List.of("CHECK"), next);
		assertTrue(batch.nextJobs(new String[] { "REPORT" }, new String[0]).isEmpty());
	}

	@Test
	public void parseReadsSecondaryDependsAndBodiesAndRefusesAnUnknownLine() {
		DslToJava dsl = new DslToJava();
		// The comment line and the blank line produce no job. The body is the lines between a
		// header and its closing brace, each followed by a newline. "secondary" and "depends A, B"
		// are read from the header.
		Map<Job, String> jobs = dsl.parse(List.of("// daily", "job LOAD {", "\tif (true) {", "\t}", "}", "",
				"secondary job REPORT depends LOAD, CHECK {", "}"));
		// Indexing the key set relies on the map keeping the jobs in source order.
		List<Job> list = new ArrayList<>(jobs.keySet());
		assertEquals("LOAD", list.get(0).getName());
		assertFalse(list.get(0).isSecondary());
		assertEquals("\tif (true) {\n\t}\n", jobs.get(list.get(0)));
		assertTrue(list.get(1).isSecondary());
		assertArrayEquals(new String[] { "LOAD", "CHECK" }, list.get(1).getDepends());
		try {
			dsl.parse(List.of("job LOAD {", "}", "task REPORT {", "}"));
			fail("an unknown line should be refused");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("line 3"));
		}
	}

	@Test
	public void dbUtilCommitsOnCloseAndRollsBack() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1");
		DBUtil db = new DBUtil(ds, Loggers.consoleLogger("test", "INFO"));
		// A second DBUtil with its own connection sees only what db has committed.
		DBUtil reader = new DBUtil(ds, Loggers.consoleLogger("test", "INFO"));
		db.execUpdate("create table T (V varchar(10))");
		db.execUpdate("insert into T values ('%s')", "rolled");
		// The rollback drops the "rolled" row, while the table stays usable for the next insert.
		db.rollback();
		db.execUpdate("insert into T values ('%s')", "kept");
		// "kept" is still uncommitted here, so the reader finds no rows.
		assertTrue(reader.execQuery("select V from T").isEmpty());
		db.close();
		assertEquals("kept", reader.readRecord("select V from T").get("V"));
		// After close(), the same DBUtil opens a fresh connection on this call.
		db.execUpdate("insert into T values ('%s')", "again");
		db.close();
		// Two rows remain: "kept" and "again".
		assertEquals(2, reader.execQuery("select V from T").size());
	}
}
