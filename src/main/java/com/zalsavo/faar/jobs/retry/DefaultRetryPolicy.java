package com.zalsavo.faar.jobs.retry;

public final class DefaultRetryPolicy implements RetryPolicy {
	private final static Long baseDelay = 5000L;

	@Override
	public final Long getDelay(int attempt) {
		if (attempt == 0) {
			return baseDelay;
		}

		// Delay grows linearly, so attempt 3 gives 15000, and attempt 0 gets the base 5000 instead
		// of zero.
		return attempt * baseDelay;
	}
}
