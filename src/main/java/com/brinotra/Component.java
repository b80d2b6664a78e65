package com.brinotra;

/* Boot component: defaultConfig loads its own config file, startComponent starts it */
public interface Component extends Configuable {
	void defaultConfig();
	void startComponent();
}
