package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Surefire listener (see the pom): starts the stand-in before the first test of every run. */
public class BackendListener extends RunListener {
	static {
		Backend.start();
	}

	@Override
	public void testRunStarted(Description description) {
		Backend.start();
	}
}
