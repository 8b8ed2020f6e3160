/*
 * Run states for batches and jobs, each holding the two-digit code stored in State columns.
 */
package mirevel.engine.Batch;

public enum BatchState {

	NOTSTART("04"),
	RUNNING("03"),
	SUCCESS("01"),
	FIAL("02"),
	RETRY("05"),//异常重试
	PSCCESS("06");//部分成功
	private final String value;

	public String Value() {
		return value;
	}

	BatchState(String v) {
		value = v;
	}
}
