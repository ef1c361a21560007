/*
 * Declares the hook a component uses to inject an NxVpnService's fields.
 */
package com.bridaro.flyfish.vpn;

public interface NxVpnService_GeneratedInjector {
  void injectNxVpnService(NxVpnService nxVpnService);
}
