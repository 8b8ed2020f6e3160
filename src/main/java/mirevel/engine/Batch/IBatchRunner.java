/*
 * Contract for a batch: name, ID and state getters, lifecycle calls, and execute doing the work
 * for one dom4j job element.
 */
package mirevel.engine.Batch;

import org.dom4j.Element;

//批量的主要接口，里面有一个execute函数，来执行真实的批量处理。
public interface IBatchRunner {

	public abstract String getBatchName();

	public abstract String getBatchId();

	public abstract BatchState getBatchState();

	public abstract void init();

	public void start() throws Exception;

	// 以下事件的实现将在子类中(即继承此类的子类定形)
	public abstract void execute(Element job) throws Exception;

	public abstract void stop();
}
