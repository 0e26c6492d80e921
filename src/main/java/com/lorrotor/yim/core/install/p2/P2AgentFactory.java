/*
 * Caches p2 provisioning agents by data-area URI: the running launcher's agent comes from the OSGi
 * service registry, others are created by the agent provider, and each is kept for later calls.
 */
package com.lorrotor.yim.core.install.p2;

import com.lorrotor.yim.core.YimPlugin;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * Hands out one p2 agent per data area; LOCATION_SELF stands for the running launcher's own agent.
 */
public class P2AgentFactory {

	public static final URI LOCATION_SELF = URI.create("self:/");

	private static final P2AgentFactory FACTORY = new P2AgentFactory();

	private final Map<URI, IProvisioningAgent> agents = new HashMap<URI, IProvisioningAgent>();

	public static P2AgentFactory getP2AgentFactory() {
		return FACTORY;
	}

	public synchronized IProvisioningAgent getProvisioningAgent(URI location) throws ProvisionException {
		IProvisioningAgent agent = agents.get(location);
		if (agent == null) {
			// Identity comparison: only the LOCATION_SELF constant itself selects the running
			// agent; an equal URI built elsewhere goes to the provider.
			if (location == LOCATION_SELF) {
				agent = (IProvisioningAgent) YimPlugin.getOSGiService(IProvisioningAgent.SERVICE_NAME);
			} else {
				IProvisioningAgentProvider provider = (IProvisioningAgentProvider) YimPlugin
						.getOSGiService(IProvisioningAgentProvider.SERVICE_NAME);
				agent = provider.createAgent(location);
			}
			if (agent == null) {
				// Nothing is cached on failure, so a later call tries again.
				throw new ProvisionException("No p2 agent for " + location);
			}
			agents.put(location, agent);
		}
		return agent;
	}
}
