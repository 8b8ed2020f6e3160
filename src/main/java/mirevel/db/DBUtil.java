/*
 * Runs SQL statements over one lazily opened connection with auto-commit off, so every call
 * between two close() calls shares one transaction. Each statement is built twice: String.format
 * fills the arguments into the text for the debug log, while execution turns each quoted '%s' into
 * a placeholder and binds the arguments in order. Query rows come back as maps from upper-cased
 * column labels to string values. After close() commits and releases the connection, the next call
 * opens a new one.
 */
package mirevel.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import mirevel.log.ILog;

/**
 * SQL 为 String.format 格式, 其中的 '%s' 作为参数绑定 (不拼入 SQL); 第一次使用时取连接 (非自动提交), close() 提交并归还连接, 之后可再用
 */
public class DBUtil {

	private final DataSource ds;

	private final ILog log;

	/**
	 * Null before the first statement and again after close(); statement() opens it on demand.
	 */
	private Connection conn;

	public DBUtil(DataSource ds, ILog log) {
		this.ds = ds;
		this.log = log;
	}

	private PreparedStatement statement(String sql, Object... args) throws SQLException {
		if (conn == null) {
			conn = ds.getConnection();
			conn.setAutoCommit(false);
		}
		// Example: "insert into T values ('%s')" with "kept" becomes "insert into T values (?)",
		// and "kept" is bound to parameter 1. A %s without the quotes is not replaced, so the
		// number of quoted '%s' must match args.length.
		PreparedStatement st = conn.prepareStatement(sql.replace("'%s'", "?"));
		for (int i = 0; i < args.length; i++) {
			st.setObject(i + 1, args[i]);
		}
		return st;
	}

	public int execUpdate(String sql, Object... args) throws SQLException {
		// The formatted text only feeds the log; the database receives bound parameters.
		String stmt = String.format(sql, args);
		log.debug("execUpdate: %s", stmt);
		try (PreparedStatement st = statement(sql, args)) {
			return st.executeUpdate();
		}
	}

	public Map<String, String> readRecord(String sql, Object... args) throws SQLException {
		List<Map<String, String>> rows = execQuery(sql, args);
		return rows.isEmpty() ? new HashMap<>() : rows.get(0);
	}

	public List<Map<String, String>> execQuery(String sql, Object... args) throws SQLException {
		String stmt = String.format(sql, args);
		log.debug("execQuery: %s", stmt);
		List<Map<String, String>> rows = new ArrayList<>();
		try (PreparedStatement st = statement(sql, args); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> row = new HashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Labels are upper-cased, so "select State ..." is read back under the key
					// "STATE".
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public void commit() throws SQLException {
		if (conn != null) {
			conn.commit();
		}
	}

	public void rollback() throws SQLException {
		if (conn != null) {
			conn.rollback();
		}
	}

	public void close() {
		if (conn == null) {
			return;
		}
		// The try-with-resources closes the connection even if commit throws. That error is
		// logged, not rethrown, and conn is cleared either way.
		try (Connection c = conn) {
			c.commit();
		} catch (SQLException e) {
			log.error(e, "提交并关闭数据库连接出错");
		}
		conn = null;
	}
}
