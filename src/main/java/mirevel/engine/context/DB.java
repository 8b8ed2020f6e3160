/*
 * Resolves the DBUtil from the current context on every call, so during ServerImpl.call all
 * statements, commit and rollback go to the DBUtil seeded for that command.
 */
package mirevel.engine.context;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import mirevel.context.Context;
import mirevel.db.DBUtil;

/**
 * 当前上下文的 DBUtil
 */
public class DB {

	private static DBUtil db() {
		// A DBUtil missing from both the frame seeds and its DynObject chain makes this null, and
		// the callers below then throw NullPointerException.
		return Context.getInstance(DBUtil.class);
	}

	public static int execUpdate(String sql, Object... args) throws SQLException {
		return db().execUpdate(sql, args);
	}

	public static Map<String, String> readRecord(String sql, Object... args) throws SQLException {
		return db().readRecord(sql, args);
	}

	public static List<Map<String, String>> execQuery(String sql, Object... args) throws SQLException {
		return db().execQuery(sql, args);
	}

	public static void commit() throws SQLException {
		db().commit();
	}

	public static void rollback() throws SQLException {
		db().rollback();
	}
}
