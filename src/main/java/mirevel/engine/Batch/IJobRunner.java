/*
 * One job step of a batch; execute runs it.
 */
package mirevel.engine.Batch;

//多个job组成了一个完整的批量处理的过程。
public interface IJobRunner {
	public abstract void execute() throws Exception;

}
