/*
 * Unchecked signal from jobRetry asking for the job to run again.
 */
package mirevel.engine.Batch;

public final class TdRetryException extends RuntimeException {
	private static final long serialVersionUID = 5473418198729707870L;

	public TdRetryException(String msg) {
		super(msg);
	}

}
