package com.zenvetia.ime.freewriter;

import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Robolectric's runner with JNISDK_LITE left to the JVM's own class loader: a native library loads
 * into one class loader only, and Robolectric makes one per kind of sandbox. Each test starts as a
 * new process would: the settings stores hold no instance of an earlier test's preferences.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.zenvetia.lite.JNISDK_LITE").build();
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return NewProcess.class;
	}

	public static class NewProcess extends DefaultTestLifecycle {
		@Override
		public void beforeTest(Method method) {
			super.beforeTest(method);
			forgetSettings();
		}
	}

	/** Drops the loaded settings stores, as a new process starts without them. */
	public static void forgetSettings() {
		for (Class<?> store : new Class<?>[] { Settings.class, HWSettings.class }) {
			ReflectionHelpers.setStaticField(store, "mInstance", null);
			ReflectionHelpers.setStaticField(store, "mRefCount", 0);
			ReflectionHelpers.setStaticField(store, "mSharedPref", null);
		}
	}
}
