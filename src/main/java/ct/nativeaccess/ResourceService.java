package ct.nativeaccess;

public interface ResourceService
{
	/**
	 * Creates a new, empty directory that the service deletes, with its contents, when the JVM exits.
	 */
	ManagedTempDirectory createManagedTempDirectory();
}
