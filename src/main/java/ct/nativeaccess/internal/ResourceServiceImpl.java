/*
 * Creates temp directories named with the prefix ct-codebase- and records each one in a list. A
 * shutdown hook, registered once per instance in the constructor, walks that list at JVM exit and
 * deletes each directory with its contents.
 */
package ct.nativeaccess.internal;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import ct.nativeaccess.ManagedTempDirectory;
import ct.nativeaccess.ResourceService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceServiceImpl implements ResourceService
{
	private List<Path> managedDirectories;

	public ResourceServiceImpl()
	{
		// Each iterator of a copy-on-write list works on a snapshot, so the hook can iterate while
		// other threads add directories.
		managedDirectories = new CopyOnWriteArrayList<Path>();
		Runtime.getRuntime().addShutdownHook(new Thread(this::deleteManagedDirectories));
	}

	public ManagedTempDirectory createManagedTempDirectory()
	{
		try
		{
			Path dir = Files.createTempDirectory("ct-codebase-");
			managedDirectories.add(dir);
			return new ManagedTempDirectory(dir.toFile());
		}
		catch (IOException e)
		{
			// The interface method declares no checked exception, so the IOException is wrapped.
			throw new RuntimeException(e);
		}
	}

	private void deleteManagedDirectories()
	{
		for (Path dir : managedDirectories)
		{
			try
			{
				// ALLOW_INSECURE lets deletion go ahead on file systems where Guava cannot delete
				// through secure directory streams.
				MoreFiles.deleteRecursively(dir, RecursiveDeleteOption.ALLOW_INSECURE);
			}
			catch (IOException e)
			{
				// A directory that is already gone or cannot be deleted is left; the others still go.
			}
		}
	}
}
