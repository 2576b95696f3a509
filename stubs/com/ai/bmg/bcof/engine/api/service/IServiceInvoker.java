// Stand-in for the service engine's API, which can't be had: only what ServiceRestjsonInvoker overrides.
package com.ai.bmg.bcof.engine.api.service;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface IServiceInvoker {

	String getKey();

	Object invokeService(String domainServiceCode, DomainInterfaceModel info, Map busiParam, Map sysParam)
			throws Exception;
}
