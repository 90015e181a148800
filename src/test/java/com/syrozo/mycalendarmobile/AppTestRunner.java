/*
 * JUnit runner for these tests that changes Robolectric's class loader setup, so org.apache.http
 * classes come from the test class path rather than from the Android runtime jar.
 */
package com.syrozo.mycalendarmobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all 15 ships a stale subset of org.apache.http; not acquiring that package lets the
 * sandbox take httpclient 4.5.14 from the test class path.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for the method and only adds the package
		// exclusion; the trailing dot covers that package and its subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
