/*
 * Runs License's static lookup and load against a missing file and against files written into a
 * JUnit temporary directory, and checks the type of each InvalidLicenseException. The time test
 * builds a License in memory and calls isValidTime on it. Handler calls land in a static list, so
 * each phase clears the list before it acts and reads it afterwards.
 */
package com.talrifen.java.xapi.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license check refuses a missing, forged or encrypted license, and tells the handler named in
 * x-api.properties when a license term nears its end or is over.
 */
class LicenseTest {

	/** Handler named by platform.license.expiration.defaulthandler in the test x-api.properties. */
	public static class RecordingHandler implements LicenseExpirationHandler {
		/**
		 * Static because the test never holds the handler instance; the list outlives each test,
		 * so a test that reads it clears it first.
		 */
		static final List<String> calls = new ArrayList<>();

		public void warn(int remainDays) {
			calls.add("warn " + remainDays);
		}

		public void expired() {
			calls.add("expired");
		}
	}

	@TempDir
	Path dir;

	@Test
	void noLicenseFileIsNotFound() {
		// With no license file to find, the lookup fails as not found and leaves nothing loaded.
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> License.getInstance(License.TYPE_SERVER));
		assertEquals(InvalidLicenseException.LICENSE_NOT_FOUND, e.getType());
		assertFalse(License.isLoaded());
	}

	@Test
	void plainXmlWithMadeUpKeyIsInvalid() throws Exception {
		// Well-formed plain XML that passes parsing, so only the made-up key can make it fail.
		Path file = Files.writeString(dir.resolve("license.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<license version=\"1.2\"><product><name>talrifen platform</name></product>"
				+ "<customer><name>Example</name><rootDomain>www.example.com</rootDomain></customer>"
				+ "<ipAddress>127.0.0.1</ipAddress><key>1234567890ABCDEFGHJKLMNPQRSTUVWXY</key></license>");
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> License.load(License.TYPE_SERVER, file.toString()));
		assertEquals(InvalidLicenseException.INVALID_KEY, e.getType());
	}

	@Test
	void fileWithoutXmlDeclarationCountsAsEncryptedAndIsRefused() throws Exception {
		Path file = Files.writeString(dir.resolve("license.xml"), "<license version=\"1.2\"/>");
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> License.load(License.TYPE_SERVER, file.toString()));
		// A file taken as encrypted is reported as LICENSE_NOT_FOUND and is told apart only by a
		// message saying it is not supported.
		assertEquals(InvalidLicenseException.LICENSE_NOT_FOUND, e.getType());
		assertTrue(e.getMessage().contains("not supported"));
	}

	@Test
	void handlerIsWarnedOnceNearTheEndAndToldWhenTheTermIsOver() {
		RecordingHandler.calls.clear();
		License endingSoon = monthLicenseEndingIn(3);
		assertTrue(endingSoon.isValidTime());
		// The second check still passes but adds no handler call, so the warning goes out once.
		assertTrue(endingSoon.isValidTime());
		assertEquals(1, RecordingHandler.calls.size());
		// The test accepts any count from 1 to 29, not only 3.
		assertTrue(RecordingHandler.calls.get(0).matches("warn ([1-9]|[12][0-9])"), RecordingHandler.calls.toString());

		RecordingHandler.calls.clear();
		// The term ended about two days ago, so the check fails and the handler gets only the
		// expired call.
		assertFalse(monthLicenseEndingIn(-2).isValidTime());
		assertEquals(List.of("expired"), RecordingHandler.calls);
	}

	/** A frozen one-month license whose term ends about the given number of days from today. */
	private static License monthLicenseEndingIn(int daysToEnd) {
		// Activation is a month back, then moved by daysToEnd. For 3 it is a month ago plus three
		// days, so the one-month term ends in about three days; for -2 it ended about two days
		// ago.
		Calendar activation = Calendar.getInstance();
		activation.add(Calendar.MONTH, -1);
		activation.add(Calendar.DATE, daysToEnd);
		License license = new License();
		license.addFeature(License.KEY_PRODUCT_LICENSE_TYPE, "TimeByMonth");
		license.addFeature(License.KEY_DATE_ACTIVATION, new SimpleDateFormat("yyyy-MM-dd").format(activation.getTime()));
		license.addFeature(License.KEY_DATE_TERM, "1");
		license.freeze();
		return license;
	}
}
