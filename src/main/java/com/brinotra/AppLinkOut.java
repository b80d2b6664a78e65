package com.brinotra;

/* Outbound link manager, configured from a node of linked-conf.xml */
public interface AppLinkOut extends Configuable {
}
