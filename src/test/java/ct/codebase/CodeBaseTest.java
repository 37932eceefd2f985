/*
 * Tests code bases made by the factory. Each code base gets its own empty directory. Imported
 * files are copied and registered under forward-slash paths, and imported directories become
 * include paths. The getters expose live collections, and the getAll methods gather entries
 * recursively with dependency entries first. Export writes dependency files before the code base's
 * own. One test runs this class's main in a child JVM to check that managed directories are gone
 * after that JVM exits.
 */
package ct.codebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.nativeaccess.ResourceServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeBaseTest
{
	@TempDir
	Path tmp;

	private static CodeBase create()
	{
		return CodeBaseFactory.getInstance().createCodeBase();
	}

	/**
	 * Resolves the name under the JUnit temp directory and creates the parent directories first,
	 * so nested names such as "inc/sub/b.h" work; returns the written file's path.
	 */
	private Path write(String name, String content) throws IOException
	{
		Path file = tmp.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	@Test
	void eachCodeBaseGetsItsOwnEmptyDirectory()
	{
		File a = create().getDirectory();
		// Uses an explicitly passed resource service, so both factory routes are checked to give
		// distinct directories.
		File b = CodeBaseFactory.getInstance().createCodeBase(ResourceServiceFactory.getInstance()).getDirectory();
		assertNotEquals(a, b);
		for (File dir : new File[] { a, b })
		{
			assertTrue(dir.isDirectory());
			assertEquals(0, dir.list().length);
		}
	}

	/** Run in a child JVM by managedDirectoriesAreDeletedWhenTheJvmExits: prints a filled code base's directory. */
	public static void main(String[] args)
	{
		// Prints the directory on stdout for the parent test to read; returning normally lets the
		// JVM exit and run the shutdown hook.
		CodeBase cb = create();
		cb.importCodeBaseFile(new File(args[0]), "src/main.c", true);
		System.out.println(cb.getDirectory());
	}

	@Test
	void managedDirectoriesAreDeletedWhenTheJvmExits() throws Exception
	{
		Path source = write("main.c", "int main() { return 0; }");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Uses the same java binary and class path as the test, so the child can load this class;
		// stderr is merged into the single stream read below.
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				CodeBaseTest.class.getName(), source.toString()).redirectErrorStream(true).start();
		String dir = new BufferedReader(new InputStreamReader(child.getInputStream())).readLine();
		// waitFor returns only after the child has exited, so its shutdown hook has already run
		// when existence is checked.
		assertEquals(0, child.waitFor());
		assertTrue(dir.startsWith(System.getProperty("java.io.tmpdir")), dir);
		assertFalse(new File(dir).exists());
	}

	@Test
	void importFileCopiesAndRegistersUnderUnixPath() throws IOException
	{
		CodeBase cb = create();
		Path source = write("main.c", "int main() { return 0; }");
		// Target paths use backslashes; the test expects them stored as "src/app/main.c". The
		// false import is copied but not listed as a translation unit.
		cb.importCodeBaseFile(source.toFile(), "src\\app\\main.c", true);
		cb.importCodeBaseFile(source.toFile(), "res\\copy.c", false);

		assertEquals(Map.of("src/app/main.c", true), cb.getTranslationUnits());
		assertEquals("int main() { return 0; }", Files.readString(cb.getDirectory().toPath().resolve("src/app/main.c")));
		assertTrue(new File(cb.getDirectory(), "res/copy.c").isFile());
		assertTrue(cb.getIncludePaths().isEmpty());
		assertThrows(NullPointerException.class, () -> cb.importCodeBaseFile(null, "x.c", true));
	}

	@Test
	void importDirectoryCopiesNestedContentsAndRegistersIncludePath() throws IOException
	{
		CodeBase cb = create();
		write("inc/a.h", "#define A 1");
		write("inc/sub/b.h", "#define B 2");
		// A nested directory is copied whole; with true, its target "include" becomes an include
		// path and no translation units are added.
		cb.importCodeBaseFile(tmp.resolve("inc").toFile(), "include", true);

		assertEquals(List.of("include"), cb.getIncludePaths());
		assertEquals("#define A 1", Files.readString(cb.getDirectory().toPath().resolve("include/a.h")));
		assertEquals("#define B 2", Files.readString(cb.getDirectory().toPath().resolve("include/sub/b.h")));
		assertTrue(cb.getTranslationUnits().isEmpty());
	}

	@Test
	void absoluteDirectoryIsReferencedInPlace() throws IOException
	{
		CodeBase cb = create();
		write("sys/c.h", "");
		String abs = tmp.resolve("sys").toString();
		// When the target is absolute, the test expects it to be registered as given and nothing
		// to be copied into the code base directory.
		cb.importCodeBaseFile(new File(abs), abs, true);

		assertEquals(List.of(abs), cb.getIncludePaths());
		assertEquals(0, cb.getDirectory().list().length);
	}

	@Test
	void gettersReturnLiveOwnEntries()
	{
		CodeBase cb = create();
		// The getters return modifiable live collections, so entries added directly show up in the
		// getAll results.
		cb.getPreprocessorDefines().put("DEBUG", "1");
		cb.getIncludePaths().add("include");
		cb.getTranslationUnits().put("main.c", true);

		assertEquals(Map.of("DEBUG", "1"), cb.getAllPreprocessorDefines());
		assertEquals(List.of("include"), cb.getAllIncludePaths());
		assertEquals(Map.of("main.c", true), cb.getAllTranslationUnits());
	}

	@Test
	void dependenciesAreAddedAndReadOnly()
	{
		CodeBase app = create();
		CodeBase lib = create();
		app.addCodeBaseDependency(lib);

		assertEquals(List.of(lib), app.getDependentCodeBases());
		// Dependencies can only be added through addCodeBaseDependency, and a null dependency is
		// rejected.
		assertThrows(UnsupportedOperationException.class, () -> app.getDependentCodeBases().add(lib));
		assertThrows(NullPointerException.class, () -> app.addCodeBaseDependency(null));
	}

	@Test
	void gatheringIsRecursiveWithDependencyEntriesFirst()
	{
		CodeBase app = create();
		CodeBase lib = create();
		CodeBase base = create();
		app.addCodeBaseDependency(lib);
		lib.addCodeBaseDependency(base);
		for (CodeBase cb : List.of(app, lib, base))
		{
			String name = cb == app ? "app" : cb == lib ? "lib" : "base";
			cb.getIncludePaths().add(name + "/include");
			// lib's unit flag is false, and the gathered map keeps it. The expected include order
			// runs base, lib, app, from the deepest dependency outward.
			cb.getTranslationUnits().put(name + ".c", cb != lib);
			cb.getPreprocessorDefines().put(name.toUpperCase(), name);
		}

		assertEquals(List.of("base/include", "lib/include", "app/include"), app.getAllIncludePaths());
		assertEquals(Map.of("base.c", true, "lib.c", false, "app.c", true), app.getAllTranslationUnits());
		assertEquals(Map.of("BASE", "base", "LIB", "lib", "APP", "app"), app.getAllPreprocessorDefines());
	}

	@Test
	void ownDefineOverridesDependencyAndLaterDependencyOverridesEarlier()
	{
		CodeBase app = create();
		CodeBase first = create();
		CodeBase second = create();
		app.addCodeBaseDependency(first);
		app.addCodeBaseDependency(second);
		first.getPreprocessorDefines().putAll(Map.of("LEVEL", "first", "MODE", "first"));
		second.getPreprocessorDefines().put("MODE", "second");
		app.getPreprocessorDefines().put("LEVEL", "app");

		// LEVEL is "first" in the first dependency and "app" in app, so app's own value wins. MODE
		// is "first" then "second", so the later dependency wins.
		assertEquals(Map.of("LEVEL", "app", "MODE", "second"), app.getAllPreprocessorDefines());
	}

	@Test
	void exportWritesDependencyFilesFirstAndKeepsThemOnClash() throws IOException
	{
		CodeBase app = create();
		CodeBase lib = create();
		app.addCodeBaseDependency(lib);
		lib.importCodeBaseFile(write("lib.h", "lib").toFile(), "include/common.h", false);
		lib.importCodeBaseFile(write("lib.c", "lib.c").toFile(), "src/lib.c", true);
		app.importCodeBaseFile(write("app.h", "app").toFile(), "include/common.h", false);
		app.importCodeBaseFile(write("app.c", "app.c").toFile(), "src/app.c", true);

		Path out = tmp.resolve("out");
		app.exportCodeBaseFiles(out.toFile());
		// Both code bases import include/common.h, yet the exported file reads "lib", so a file
		// the dependency already wrote is not overwritten by the app's copy.
		assertEquals("lib", Files.readString(out.resolve("include/common.h")));
		assertEquals("lib.c", Files.readString(out.resolve("src/lib.c")));
		assertEquals("app.c", Files.readString(out.resolve("src/app.c")));
	}
}
