package com.brirazo.manage.metrics;

import com.brirazo.clstype.JSONDat;

/* Metrics collector that fills a JSON snapshot */
public interface DataSpin {
	void makeData(JSONDat data);
}
