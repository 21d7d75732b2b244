package org.miralor.and.network;

import org.miralor.and.AppTestBase;

/** The network tests wait for their requests' answers. */
public abstract class NetworkTestBase extends AppTestBase {

	/** A completion block that remembers its answer. */
	static class Result implements MainNetworkManager.RequestCompletionBlock {
		volatile Boolean success;

		@Override
		public void complete(boolean success) {
			this.success = success;
		}

		boolean await() throws Exception {
			waitFor("completion", () -> success != null);
			return success;
		}
	}
}
