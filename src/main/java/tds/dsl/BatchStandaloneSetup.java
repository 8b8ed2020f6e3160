package tds.dsl;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * .batch 语言的入口: 给出生成 Java 的 DslToJava 等对象的 Injector
 */
public class BatchStandaloneSetup {

	public Injector createInjectorAndDoEMFRegistration() {
		return Guice.createInjector();
	}
}
