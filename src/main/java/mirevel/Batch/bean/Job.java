/*
 * Immutable record of one job: its name, the names of the jobs it depends on, and a secondary
 * flag, as built by DslToJava.parse and by generated batch classes.
 */
package mirevel.Batch.bean;

public class Job {

	private final String name;

	private final String[] depends;

	private final boolean secondary;

	public Job(String name, String[] depends, boolean secondary) {
		this.name = name;
		this.depends = depends;
		this.secondary = secondary;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getDepends() {
		return depends;
	}

	public boolean isSecondary() {
		return secondary;
	}
}
