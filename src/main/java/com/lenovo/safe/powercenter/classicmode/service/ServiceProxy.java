/*
 * Static access points that pass straight through to ServiceWrapper for the service and its
 * wrapper.
 */
package com.lenovo.safe.powercenter.classicmode.service;

public class ServiceProxy
{
	public static IClassicPhoneService getServiceManager()
	{
		return ServiceWrapper.getServiceInstance();
	}
	
	public static IServiceWrapper getWrapperServiceManager()
	{
		return ServiceWrapper.getServiceWrapperInstance();
	}
	
}
