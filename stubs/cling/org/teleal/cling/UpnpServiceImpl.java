/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;

/**
 * Builds the configuration's registry, the router that sends and receives SSDP, and the control
 * point that searches through it.
 */
public class UpnpServiceImpl implements UpnpService {
	protected final UpnpServiceConfiguration configuration;
	protected final Registry registry;
	protected final ProtocolFactory protocolFactory;
	protected final Router router;
	protected final ControlPoint controlPoint;

	public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
		this.configuration = configuration;
		registry = new Registry();
		protocolFactory = new ProtocolFactory(registry);
		router = createRouter(protocolFactory, registry);
		controlPoint = new ControlPoint(router);
	}

	protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
		return new Router(configuration, protocolFactory);
	}

	public UpnpServiceConfiguration getConfiguration() {
		return configuration;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	public Registry getRegistry() {
		return registry;
	}

	public void shutdown() {
		router.shutdown();
	}
}
