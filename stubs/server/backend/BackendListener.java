// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener (see the pom): starts the stand-in before the first test of every run, and makes
 * URLConnection behave as Android's does (AndroidUrls).
 */
public class BackendListener extends RunListener {
	static {
		Backend.start();
		AndroidUrls.install();
	}

	@Override
	public void testRunStarted(Description description) {
		Backend.start();
	}
}
