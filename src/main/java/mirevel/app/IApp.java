/*
 * Named application; App meets getInstance through DynObject's method of the same signature.
 */
package mirevel.app;

public interface IApp {

	String getName();

	<T> T getInstance(Class<T> type);
}
