// Stand-in for the Cast Companion Library's CastConfiguration (a service that can't run here):
// keeps the receiver application id; the other options have no effect on the stand-in receiver.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

	private final String applicationId;

	private CastConfiguration(String applicationId) {
		this.applicationId = applicationId;
	}

	String getApplicationId() {
		return applicationId;
	}

	public static class Builder {
		private final String applicationId;

		public Builder(String applicationId) {
			this.applicationId = applicationId;
		}

		public Builder enableAutoReconnect() {
			return this;
		}

		public Builder enableCaptionManagement() {
			return this;
		}

		public Builder enableDebug() {
			return this;
		}

		public Builder enableLockScreen() {
			return this;
		}

		public Builder enableWifiReconnection() {
			return this;
		}

		public Builder enableNotification() {
			return this;
		}

		public Builder addNotificationAction(int actionType, boolean showInCompact) {
			return this;
		}

		public CastConfiguration build() {
			return new CastConfiguration(applicationId);
		}
	}
}
