package ct.codebase;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface CodeBase
{
	File getDirectory();

	Map<String, Boolean> getTranslationUnits();

	List<String> getIncludePaths();

	Map<String, String> getPreprocessorDefines();

	List<CodeBase> getDependentCodeBases();

	void addCodeBaseDependency(CodeBase dependentCb);

	/**
	 * Unlike the plain getters, the getAll methods also gather entries from dependent code bases,
	 * recursively, putting dependency entries before this code base's own entries.
	 */
	Map<String, String> getAllPreprocessorDefines();

	List<String> getAllIncludePaths();

	Map<String, Boolean> getAllTranslationUnits();

	/**
	 * Import a file or directory into a CodeBase.
	 *
	 * @param file
	 *            The file or directory to import the CodeBase.
	 * @param cbPath
	 *            If file is a single file, the cbPath is the new path; if file is a directory, the cbPath should be
	 *            the path of directory under the CodeBase
	 * @param register
	 *            True to register the file/directory as source file/INCLUDE directory,
	 *            False will only copy it to the code base as plain resource file(s).
	 */
	void importCodeBaseFile(File file, String cbPath, boolean register);

	/**
	 * Export the CodeBase files and its dependent CodeBases' files to a local directory.
	 */
	void exportCodeBaseFiles(File exportDirectory);
}
