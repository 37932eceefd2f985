package ct.system;

public class OS
{
	/**
	 * Turns a path written with '\' separators into the same path with '/' separators.
	 */
	public static String toUnixPath(String path)
	{
		return path.replace('\\', '/');
	}
}
