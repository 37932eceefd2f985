/*
 * Hands out one shared factory that builds each code base on a managed temporary directory
 * obtained from a resource service.
 */
package ct.codebase;

import ct.codebase.internal.CodeBaseImpl;
import ct.nativeaccess.ResourceService;
import ct.nativeaccess.ResourceServiceFactory;

public class CodeBaseFactory
{
	private ResourceService resourceService;

	private CodeBaseFactory()
	{
		resourceService = ResourceServiceFactory.getInstance();
	}

	public CodeBase createCodeBase()
	{
		return createCodeBase(resourceService);
	}

	public CodeBase createCodeBase(ResourceService resourceService)
	{
		return new CodeBaseImpl(resourceService.createManagedTempDirectory().getPath());
	}

	/**
	 * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
	 * makes that thread-safe.
	 */
	private static class CodeBaseFactoryHolder
	{
		private static CodeBaseFactory INSTANCE = new CodeBaseFactory();
	}

	public static CodeBaseFactory getInstance()
	{
		return CodeBaseFactoryHolder.INSTANCE;
	}
}
