// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (the client
// library needs the Google Play services app). This is a stand-in: connect() always succeeds and
// delivers onConnected on the main looper; disconnect() drops the location updates requested
// through this client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<Api> apis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/** 替身永遠連線成功，所以不會呼叫 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, apis, callbacks);
		}
	}

	private final Context context;
	private final List<Api> apis;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean connecting = false;
	private volatile boolean connected = false;
	/** disconnect() 時要停掉的項目（定位更新） */
	private final List<Runnable> onDisconnect = new ArrayList<Runnable>();

	private GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.apis = apis;
		this.callbacks = callbacks;
	}

	public Context getContext() {
		return context;
	}

	public synchronized void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (GoogleApiClient.this) {
					if (!connecting) {
						return;
					}
					connecting = false;
					connected = true;
				}
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
					// The hint is always null here, while the real client may pass a Bundle from
					// Play services. Nothing here calls onConnectionSuspended.
					c.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		List<Runnable> stops;
		synchronized (this) {
			connecting = false;
			connected = false;
			stops = new ArrayList<Runnable>(onDisconnect);
			onDisconnect.clear();
		}
		for (Runnable r : stops) {
			r.run();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** 給替身的 FusedLocationApi 用：登記 disconnect() 時要做的事 */
	public synchronized void addOnDisconnect(Runnable r) {
		onDisconnect.add(r);
	}

	public synchronized void removeOnDisconnect(Runnable r) {
		onDisconnect.remove(r);
	}
}
