// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (the client
// library needs the Google Play services app). This is a stand-in: the result is ready at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
