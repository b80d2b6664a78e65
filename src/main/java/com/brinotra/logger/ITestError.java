package com.brinotra.logger;

/* A result that can tell a business success from a failure */
public interface ITestError {
	boolean isSuccess();
}
