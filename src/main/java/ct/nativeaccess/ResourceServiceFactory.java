/*
 * Hands out one shared ResourceService, created on first request.
 */
package ct.nativeaccess;

import ct.nativeaccess.internal.ResourceServiceImpl;

public class ResourceServiceFactory
{
	private ResourceServiceFactory()
	{
	}

	/**
	 * The JVM initializes this holder on the first getInstance call, so the instance is built
	 * lazily and only once.
	 */
	private static class ResourceServiceHolder
	{
		private static ResourceService INSTANCE = new ResourceServiceImpl();
	}

	public static ResourceService getInstance()
	{
		return ResourceServiceHolder.INSTANCE;
	}
}
