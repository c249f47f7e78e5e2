/*
 * Hosts a Cling UpnpService inside an Android Service and gives it to bound clients through
 * MediaServerBinder. onCreate builds the service with a configuration that claims the AVTransport,
 * ContentDirectory and RenderingControl service types, plus a Wi-Fi switchable router; if
 * construction throws, it broadcasts NO_NETWORK_FOUND and leaves isInitialized false. Clients
 * bind, check isInitialized, add a registry listener and choose the current media server and
 * renderer by UDN, which the binder keeps in this service's fields. onDestroy cancels the timer,
 * shuts the UPnP stack down and broadcasts UPNP_SERVICE_SHUTDOWN.
 */
package com.dravovex.mobile_setup;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.dravovex.mobile_setup.system.mLog;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidWifiSwitchableRouter;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.transport.Router;

/**
 * A service that manages a local {@link UpnpService} instance.
 * <p>
 * You can access the {@link Registry} of the running {@link UpnpService} and
 * search it through the {@link MediaServerBinder}.
 * </p>
 */
public class CreatMediaServer extends Service {
	private final String TAG = CreatMediaServer.class.getSimpleName();
	public static UDN LocalDeviceUDN;
	public static boolean isSupportWifiP2p = false;
	public static URI IconURI = null;
	public static String LocalMediaServerList = "LocalMediaServerList";
	
	private TimerTask checkWifi;
	private Timer checkWifiTimer;
	private boolean isInitialized;
	private Device currentDMS;
	private Device currentDMR;
	private MediaServerBinder binder = new MediaServerBinder();
	private RegistryListener registryListener;

	public interface UpnpServiceListener {
		public void onNetworkChanged(NetworkInterface networkInterface);

		public void onRouterEnabled();

		public void onRouterDisabled();

		public void onRouterError(String message);
	}

	private UpnpService upnpService;
	private BrowseRegistryListener upnpServiceListener;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private WifiManager.WifiLock wifiLock;
	public CreatMediaServer() {
		// A daemon timer, so its thread does not keep the process alive; it is only cancelled or
		// replaced by checkWifi and closeCheckWifiTimer.
		checkWifiTimer = new Timer(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isInitialized = false;

		// Both managers must be assigned before the UpnpServiceImpl is built, because
		// createConfiguration reads connectivityManager and the router override below reads both
		// fields.
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		try {
			upnpService = new UpnpServiceImpl(createConfiguration(wifiManager)) {

				@Override
				protected Router createRouter(ProtocolFactory protocolFactory, Registry registry){
					// Routes router creation to the outer createRouter, so this service's Wi-Fi
					// and connectivity managers are passed in together with the configuration the
					// UPnP service already holds.
					return CreatMediaServer.this.createRouter(getConfiguration(), protocolFactory, wifiManager, connectivityManager);
				}

			};
			isInitialized = true;
		} catch (Exception ex) {
			// A failure while building the stack leaves upnpService null, so clients must check
			// isInitialized before using the binder.
			sendBRO("NO_NETWORK_FOUND");
			mLog.i(TAG, "Exception  :  " + ex);
			isInitialized = false;
		}

	}

	protected boolean isListeningForConnectivityChanges() {
		return true;
	}

	@Override
	public void onDestroy() {
		closeCheckWifiTimer();
		// upnpService is null when onCreate failed, so shutdown is skipped; the broadcast below is
		// sent either way.
		if (upnpService != null)
			upnpService.shutdown();

		sendBRO("UPNP_SERVICE_SHUTDOWN");
		mLog.wtf(TAG, TAG + "  ShutDown !!!!!!!!");
		super.onDestroy();
	}

	public class MediaServerBinder extends Binder implements AndroidUpnpService {
		public boolean isInitialized() {
			return isInitialized;
		}

		public void setProcessor(BrowseRegistryListener UpnpServiceListener) {
			upnpServiceListener = UpnpServiceListener;
		}

		@Override
		public ControlPoint getControlPoint() {
			return upnpService != null ? upnpService.getControlPoint() : null;
		}

		@Override
		public Registry getRegistry() {
			return upnpService != null ? upnpService.getRegistry() : null;
		}

		/**
		 * Requires a built UPnP service (isInitialized true); registryListener keeps only the last
		 * listener passed here.
		 */
		public void addRegistryListener(RegistryListener listener) {
			registryListener=listener;
			upnpService.getRegistry().addListener(registryListener);
		}

		@Override
		public UpnpService get() {
			return upnpService;
		}

		public Device getCurrentDMS() {
			return currentDMS;
		}

		public Device getCurrentDMR() {
			return currentDMR;
		}

		public void clrCurrentDMS() {
			currentDMS = null;
		}

		public void clrCurrentDMR() {
			currentDMR = null;
		}

		public void setCurrentDMS(UDN udn) {
			// Looks up root devices only (second argument true); an unknown UDN leaves currentDMS
			// null.
			currentDMS = upnpService.getRegistry().getDevice(udn, true);
		}

		public void setCurrentDMR(UDN udn) {
			currentDMR = upnpService.getRegistry().getDevice(udn, true);
		}

		/**
		 * Broadcasts UPNP_INIT_FIN through the enclosing service; it is sent only when a client
		 * calls this method, never from onCreate.
		 */
		public void onStartComplete() {
			Intent i = new Intent();
			i.setAction("UPNP_INIT_FIN");
			sendBroadcast(i);
		}

		@Override
		public UpnpServiceConfiguration getConfiguration() {
			// Unlike getRegistry and getControlPoint, this has no null check, so it needs a
			// successfully built service.
			return upnpService.getConfiguration() ;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void sendBRO(String action) {
		Intent i = new Intent();
		i.setAction(action);
		sendBroadcast(i);
	}

	/**
	 * Cancels any existing timer first, because a cancelled Timer cannot schedule again, then runs
	 * the task every second after a one-second delay.
	 */
	private void checkWifi() {
		if (checkWifiTimer != null) {
			checkWifiTimer.cancel();
			checkWifiTimer = null;
		}
		checkWifi = new TimerTask() {

			@Override
			public void run() {

			}
		};

		checkWifiTimer = new Timer(true);
		checkWifiTimer.schedule(checkWifi, 1000, 1000);
	}

	private void closeCheckWifiTimer() {
		if (checkWifiTimer != null) {
			checkWifiTimer.cancel();
			checkWifiTimer = null;
		}
	}

	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
		return new AndroidUpnpServiceConfiguration(wifiManager, connectivityManager) {

			@Override
			public ServiceType[] getExclusiveServiceTypes() {
				// here we list the type to be handled exclusively by the
				// upnpservice
				return new ServiceType[] { new UDAServiceType("AVTransport"), new UDAServiceType("ContentDirectory"),
						new UDAServiceType("RenderingControl") };
			}

		};
	}

	protected AndroidWifiSwitchableRouter createRouter(UpnpServiceConfiguration configuration,
			ProtocolFactory protocolFactory, WifiManager wifiManager, ConnectivityManager connectivityManager) {
		// Builds the router with the given managers; because the method is protected, a subclass
		// may return a different router.
		return new AndroidWifiSwitchableRouter(configuration, protocolFactory, wifiManager, connectivityManager);
	}

	/**
	 * Decodes a drawable resource and re-encodes it as PNG bytes, returning null when the resource
	 * cannot be decoded as a bitmap. The quality of 100 has no effect because PNG is lossless.
	 */
	private byte[] resourceToBytes(int resource) {
		Bitmap icon_bitmap = BitmapFactory.decodeResource(getResources(), resource);

		if (icon_bitmap == null) {
			return null;

		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			icon_bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}
	}

}
