package com.brinotra;

import com.brirazo.clstype.JXMLDat;

/* Configured from one XML node (null = defaults) */
public interface Configuable {
	void configure(JXMLDat config);
}
