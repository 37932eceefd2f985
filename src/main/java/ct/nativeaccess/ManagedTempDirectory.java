/*
 * Holds the directory path a ResourceService hands out and returns it unchanged.
 */
package ct.nativeaccess;

import java.io.File;

public class ManagedTempDirectory
{
	private File path;

	public ManagedTempDirectory(File path)
	{
		this.path = path;
	}

	public File getPath()
	{
		return path;
	}
}
