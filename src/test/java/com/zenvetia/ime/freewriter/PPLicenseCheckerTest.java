package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PPLicenseCheckerTest {

	@Test
	public void registerRequestIsRefusedBeforeAnythingIsSent() {
		Context context = RuntimeEnvironment.getApplication();
		String body = PPLicenseChecker.getUrlData(PPLicenseChecker.PARAM_CMD_REGISTER, "ABCD1234EFGH5678",
				"USER@EXAMPLE.COM", PPLicenseChecker.PARAM_DTYPE_ANDROID, "user@example.com");
		// The licence engine refuses to encode, so no request leaves the device.
		int ret = new PPLicenseChecker(context).doServerChecker("http://127.0.0.1:9/", body, "USER@EXAMPLE.COM",
				context.getApplicationInfo().dataDir + "/");
		assertEquals(PPLicenseChecker.RET_LICENSE_CHECKER_URL_NULL_ERROR, ret);
	}

	@Test
	public void emptyRequestIsAnError() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(PPLicenseChecker.RET_LICENSE_CHECKER_DATA_NULL_ERROR,
				new PPLicenseChecker(context).doServerChecker("http://127.0.0.1:9/", null, "K", "/"));
		assertEquals(PPLicenseChecker.RET_LICENSE_CHECKER_DATA_LENGTH_ERROR,
				new PPLicenseChecker(context).doServerChecker("http://127.0.0.1:9/", "", "K", "/"));
	}
}
