package com.talveno;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DdsJavaSnippetTesterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void scriptRunsWithVariablesAndBindings() throws Exception {
		File script = write(folder.getRoot(), "sum.bsh",
				"# a comment line that is not Java\n"
				+ "String name = \"%who%\"; //%\n"
				+ "String untouched = \"%who%\";\n"
				+ "return name + \"+\" + untouched + \"=\" + (base + 1);\n");
		DdsJavaSnippetTester tester = new DdsJavaSnippetTester();
		tester.setVariable("who", "agent");
		tester.setBinding("base", Integer.valueOf(41));
		assertEquals("agent+%who%=42", tester.executeScript(script.getPath()));
	}

	@Test
	public void windowsPathsReachTheScriptAsTheyAre() throws Exception {
		File script = write(folder.getRoot(), "path.bsh", "return \"%dir%\" + \"%file%\"; //%\n");
		DdsJavaSnippetTester tester = new DdsJavaSnippetTester();
		tester.setVariable("dir", "C:\\my$files\\");
		tester.setVariable("file", "a.txt");
		assertEquals("C:\\my$files\\a.txt", tester.executeScript(script.getPath()));
	}

	@Test
	public void scriptIsFoundThroughTheParentFolder() throws Exception {
		// the name does not resolve from the working folder, but "../" + name does
		File cwd = new File(System.getProperty("user.dir")).getCanonicalFile();
		TemporaryFolder here = new TemporaryFolder(cwd);
		here.create();
		try {
			File script = write(here.getRoot(), "one.bsh", "return 1;\n");
			String name = cwd.getName() + "/" + here.getRoot().getName() + "/" + script.getName();
			assertEquals(Integer.valueOf(1), new DdsJavaSnippetTester().executeScript(name));
		} finally {
			here.delete();
		}
	}
}
