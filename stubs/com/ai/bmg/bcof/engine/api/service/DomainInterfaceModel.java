// Stand-in for the service engine's API, which can't be had: only the properties the invoker reads.
package com.ai.bmg.bcof.engine.api.service;

public class DomainInterfaceModel {

	private String restType;
	private String httpIpPort;
	private String controllerPath;
	private String methodPath;
	private String methodParameters;

	public String getRestType() {
		return restType;
	}

	public void setRestType(String restType) {
		this.restType = restType;
	}

	public String getHttpIpPort() {
		return httpIpPort;
	}

	public void setHttpIpPort(String httpIpPort) {
		this.httpIpPort = httpIpPort;
	}

	public String getControllerPath() {
		return controllerPath;
	}

	public void setControllerPath(String controllerPath) {
		this.controllerPath = controllerPath;
	}

	public String getMethodPath() {
		return methodPath;
	}

	public void setMethodPath(String methodPath) {
		this.methodPath = methodPath;
	}

	public String getMethodParameters() {
		return methodParameters;
	}

	public void setMethodParameters(String methodParameters) {
		this.methodParameters = methodParameters;
	}
}
