/*
 * Models one code base as a working directory plus local translation units, include paths,
 * preprocessor defines and a list of dependency code bases. The getAll methods walk dependencies
 * depth-first and add each dependency's entries before the code base's own, so on a key clash the
 * later, more local entry wins. importCodeBaseFile copies files or directories into the directory
 * and can register them. exportCodeBaseFiles copies dependencies first and never overwrites, so on
 * a path clash the file exported first is the one kept.
 */
package ct.codebase.internal;

import com.google.common.base.Preconditions;

import ct.codebase.CodeBase;
import ct.system.OS;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class CodeBaseImpl implements CodeBase
{
	private File directory;
	private List<CodeBase> dependentCodeBases;
	private List<String> includePaths;
	/**
	 * Keys are translation unit paths, and values are the requireCodeBaseIncludes flag;
	 * importCodeBaseFile always stores true.
	 */
	private Map<String, Boolean> transUnits;
	private Map<String, String> preprocessorDefines;

	public CodeBaseImpl(File directory)
	{
		this.directory = directory;
		dependentCodeBases = new ArrayList<CodeBase>();
		includePaths = new ArrayList<String>();
		transUnits = new HashMap<String, Boolean>();
		preprocessorDefines = new HashMap<String, String>();
	}

	public File getDirectory()
	{
		return directory;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by callers alter this code base;
	 * the include path and define getters below behave the same way.
	 */
	public Map<String, Boolean> getTranslationUnits()
	{
		return transUnits;
	}

	public List<String> getIncludePaths()
	{
		return includePaths;
	}

	public Map<String, String> getPreprocessorDefines()
	{
		return preprocessorDefines;
	}

	/**
	 * The view is read-only, so addCodeBaseDependency is the only way to grow the list.
	 */
	public List<CodeBase> getDependentCodeBases()
	{
		return Collections.unmodifiableList(dependentCodeBases);
	}

	public void addTranslationUnit(String tu, boolean requireCodeBaseIncludes)
	{
		transUnits.put(tu, requireCodeBaseIncludes);
	}

	public void addIncludePath(String ip)
	{
		includePaths.add(ip);
	}

	public void addCodeBaseDependency(CodeBase dependentCb)
	{
		Preconditions.checkNotNull(dependentCb);
		dependentCodeBases.add(dependentCb);
	}

	/**
	 * Example: a dependency defines X=1 and this code base defines X=2; the dependency is filled
	 * first, so putAll leaves X=2.
	 */
	public Map<String, String> getAllPreprocessorDefines()
	{
		Map<String, String> macros = new HashMap<String, String>();
		fillPreprocessorDefines(this, macros);
		return macros;
	}

	/**
	 * Duplicates are kept, and dependency paths come before this code base's own paths.
	 */
	public List<String> getAllIncludePaths()
	{
		List<String> includePaths = new ArrayList<String>();
		fillIncludePaths(this, includePaths);
		return includePaths;
	}

	public Map<String, Boolean> getAllTranslationUnits()
	{
		Map<String, Boolean> translationUnits = new HashMap<String, Boolean>();
		fillTranslationUnits(this, translationUnits);
		return translationUnits;
	}

	public void importCodeBaseFile(File file, String cbPathIn, boolean register)
	{
		Preconditions.checkNotNull(file);
		Preconditions.checkNotNull(cbPathIn);

		File baseDir = getDirectory();
		String cbPath = OS.toUnixPath(cbPathIn);

		// If cbPath is absolute but names a file, the else branch runs, and Path.resolve returns
		// the absolute path itself, so the copy lands outside baseDir.
		boolean isAbsolute = (new File(cbPath)).isAbsolute();
		if (isAbsolute && file.isDirectory())
		{
			// Absolute directories are referenced in place, not copied.
			if (register)
			{
				addIncludePath(cbPath);
			}
		}
		else
		{
			Path targetFile = baseDir.toPath().resolve(cbPath);
			try
			{
				if (file.isFile())
				{
					// Files.copy does not create missing parent directories.
					targetFile.toFile().getParentFile().mkdirs();
					Files.copy(file.toPath(), targetFile, StandardCopyOption.REPLACE_EXISTING);
					if (register)
					{
						addTranslationUnit(cbPath, true);
					}
				}
				else
				{
					// The directory's contents, not the directory itself, go under cbPath; for
					// example, src/a.c imported with cbPath lib becomes baseDir/lib/a.c. An empty
					// source directory creates no target directory but is still registered.
					File[] subfiles = file.listFiles();
					if (subfiles != null)
					{
						for (File subfile : subfiles)
						{
							copyFileOrDirectory(subfile, targetFile.toFile());
						}
					}
					if (register)
					{
						addIncludePath(cbPath);
					}
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	public void exportCodeBaseFiles(File exportDirectory)
	{
		try
		{
			exportCodeBaseFiles(this, exportDirectory);
		}
		catch (IOException exception)
		{
			throw new RuntimeException("Export code base file failed.", exception);
		}
	}

	private static void exportCodeBaseFiles(CodeBase cb, File exportDirectory) throws IOException
	{
		Preconditions.checkNotNull(cb);
		Preconditions.checkNotNull(exportDirectory);

		List<CodeBase> depList = cb.getDependentCodeBases();
		if (!depList.isEmpty())
		{
			for (CodeBase dep : depList)
			{
				exportCodeBaseFiles(dep, exportDirectory);
			}
		}

		File cbDirectory = cb.getDirectory();
		copyDirectory(cbDirectory.getAbsolutePath(), exportDirectory.getAbsolutePath());
	}

	private void fillIncludePaths(CodeBase cb, List<String> includePaths)
	{
		List<CodeBase> deps = cb.getDependentCodeBases();
		for (CodeBase dep : deps)
		{
			fillIncludePaths(dep, includePaths);
		}
		List<String> localIncludes = cb.getIncludePaths();
		includePaths.addAll(localIncludes);
	}

	private void fillPreprocessorDefines(CodeBase cb, Map<String, String> macros)
	{
		List<CodeBase> deps = cb.getDependentCodeBases();
		for (CodeBase dep : deps)
		{
			fillPreprocessorDefines(dep, macros);
		}
		Map<String, String> localMacros = cb.getPreprocessorDefines();
		macros.putAll(localMacros);
	}

	private void fillTranslationUnits(CodeBase cb, Map<String, Boolean> translationUnits)
	{
		List<CodeBase> deps = cb.getDependentCodeBases();
		for (CodeBase dep : deps)
		{
			fillTranslationUnits(dep, translationUnits);
		}
		Map<String, Boolean> localTranslationUnits = cb.getTranslationUnits();
		for (String file : localTranslationUnits.keySet())
		{
			Boolean requireCodeBaseIncludes = localTranslationUnits.get(file);
			translationUnits.put(file, requireCodeBaseIncludes);
		}
	}

	/**
	 * Mirrors file under destDirectory, creating directories as needed, and returns the number of
	 * regular files copied, summed over the recursion.
	 */
	private int copyFileOrDirectory(File file, File destDirectory) throws IOException
	{
		int ret = 0;
		destDirectory.mkdirs();
		if (file.isDirectory())
		{
			// As in importCodeBaseFile, an unreadable directory (null from listFiles) copies nothing.
			File[] subfiles = file.listFiles();
			if (subfiles != null)
			{
				for (File subfile : subfiles)
				{
					ret += copyFileOrDirectory(subfile, new File(destDirectory, file.getName()));
				}
			}
		}
		else
		{
			File destFile = new File(destDirectory, file.getName());
			Files.copy(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ret++;
		}
		return ret;
	}

	private static void copyDirectory(String sourceDirectoryLocation, String destinationDirectoryLocation) throws IOException
	{
		try (Stream<Path> entries = Files.walk(Paths.get(sourceDirectoryLocation)))
		{
			entries.forEach(source ->
			{
				// The entry's path has the source prefix removed by string length; for example,
				// /cb/a/b.c under /cb becomes /a/b.c, joined to the export directory. The root
				// entry maps to the export directory itself, and its FileAlreadyExistsException is
				// skipped.
				Path destination = Paths.get(destinationDirectoryLocation, source.toString().substring(sourceDirectoryLocation.length()));
				try
				{
					// Files.walk visits parents before children, so directories exist before their
					// files are copied. Without REPLACE_EXISTING, files already exported by
					// earlier dependencies are kept.
					Files.copy(source, destination);
				}
				catch (FileAlreadyExistsException e)
				{
					// Already existing entries are skipped.
				}
				catch (IOException e)
				{
					// The lambda cannot throw a checked exception. The resulting
					// UncheckedIOException escapes past the IOException catch in the public
					// exportCodeBaseFiles.
					throw new UncheckedIOException(e);
				}
			});
		}
	}
}
