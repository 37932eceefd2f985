/*
 * Builds a library code base from the include directory in the second argument and an app code
 * base from the source file in the first. It makes the app depend on the library and prints the
 * app's gathered translation units, include paths and defines. It then exports the app's files to
 * the third argument's directory and lists each regular file written there, relative to that
 * directory.
 */
import ct.codebase.CodeBase;
import ct.codebase.CodeBaseFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Usage: CodeBaseExample SOURCE_FILE INCLUDE_DIR EXPORT_DIR
 */
public class CodeBaseExample
{
	public static void main(String[] args) throws IOException
	{
		File source = new File(args[0]);
		CodeBaseFactory factory = CodeBaseFactory.getInstance();

		CodeBase lib = factory.createCodeBase();
		// Per the tests, importing a directory with true registers the target, here "include", as
		// an include path.
		lib.importCodeBaseFile(new File(args[1]), "include", true);
		lib.getPreprocessorDefines().put("LIB_VERSION", "1");

		CodeBase app = factory.createCodeBase();
		app.importCodeBaseFile(source, "src/" + source.getName(), true);
		app.getPreprocessorDefines().put("APP_DEBUG", "1");
		// Per the tests, the getAll results below then hold the library's entries first, then the
		// app's.
		app.addCodeBaseDependency(lib);

		System.out.println("Translation units: " + app.getAllTranslationUnits());
		System.out.println("Include paths: " + app.getAllIncludePaths());
		System.out.println("Defines: " + app.getAllPreprocessorDefines());

		File exportDirectory = new File(args[2]);
		app.exportCodeBaseFiles(exportDirectory);
		System.out.println("Exported to " + exportDirectory + ":");
		// The try-with-resources block closes the walk stream and the directory handles it keeps
		// open.
		try (Stream<Path> files = Files.walk(exportDirectory.toPath()))
		{
			files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + exportDirectory.toPath().relativize(file)));
		}
	}
}
