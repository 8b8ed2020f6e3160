package mirevel.db;

/**
 * 作业的 SQL 执行器工厂, 作业结束时关闭; 批量模块不经它执行 SQL, 关闭时没有要释放的
 */
public class SqlRunnerFactory {

	public void close() {
	}
}
