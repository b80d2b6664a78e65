package com.brinotra;

/* Framework marker */
public interface FrmwkConst {
	/* Netty side marker */
	interface NETTY_CONFIG {
	}
}
