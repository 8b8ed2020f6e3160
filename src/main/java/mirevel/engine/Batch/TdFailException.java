/*
 * Unchecked signal from jobFail that the batch job has failed.
 */
package mirevel.engine.Batch;

public class TdFailException extends RuntimeException {

	private static final long serialVersionUID = 2477557807153818660L;

	public TdFailException(String msg) {
		super(msg);
	}
}
