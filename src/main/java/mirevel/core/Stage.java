/*
 * Run stage, chosen in ServerImpl.boot from the stage property by exact constant name.
 */
package mirevel.core;

public enum Stage {
	TOOL, PRODUCTION
}
