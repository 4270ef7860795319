package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener (see the pom): starts the stand-in before the first test of every run, and lets
 * URLConnection send a POST body as Android's does (AndroidUrlConnections).
 */
public class BackendListener extends RunListener {
	static {
		Backend.start();
		AndroidUrlConnections.install();
	}

	@Override
	public void testRunStarted(Description description) {
		Backend.start();
	}
}
