package com.cymelia.docushare.android.error;

import static org.junit.Assert.assertEquals;

import com.cymelia.docushare.android.helpers.network.BadHttpStatusException;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorHelperTest {

	@Test
	public void api2StatusesMapToEmailOrPrintErrors() {
		assertEquals(API2ErrorType.LOGIN, type(401, false));
		assertEquals(API2ErrorType.EMAIL_ERROR_404, type(404, true));
		assertEquals(API2ErrorType.PRINT_ERROR_404, type(404, false));
		assertEquals(API2ErrorType.EMAIL_ERROR_416, type(416, true));
		assertEquals(API2ErrorType.PRINT_ERROR_416, type(416, false));
		assertEquals(API2ErrorType.EMAIL_GENERIC, type(500, true));
	}

	private static API2ErrorType type(int status, boolean isEmail) {
		return ErrorHelper.convertAPI2Error(
				new BadHttpStatusException(new BasicStatusLine(HttpVersion.HTTP_1_1, status, "")), isEmail).errorType;
	}
}
