package com.talveno;

import bsh.Interpreter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.regex.Matcher;

public class DdsJavaSnippetTester {

	protected HashMap<String, String> variables = new HashMap<String, String>();
	protected HashMap<String, Object> bindings = new HashMap<String, Object>();

	public Object executeScript(String scriptFileName) throws Exception
	{
		File scriptFile = new File(scriptFileName);

		// fall back to the parent directory if the script is not found
		if (!scriptFile.exists())
			scriptFile = new File("../" + scriptFileName);

		BufferedReader input = new BufferedReader(new FileReader(scriptFile));

		StringBuffer script = new StringBuffer();
		String line = null;

		try {
		while((line = input.readLine()) != null) {

			// Comment lines become blank lines, so the script keeps its line count and interpreter
			// line numbers still match the file.
			if (line.startsWith("#")) {
				script.append("\n");
			}
			else {

				// Substitution applies only to lines whose trimmed text ends with "//%"; all other
				// lines pass through unchanged.
				if (line.trim().endsWith("//%")) {

					for (String key : variables.keySet()) {

						String variable = "%" + key + "%";

						// The %key% token is used as a regular expression, and the variable's
						// value is inserted literally.
						line = line.replaceAll(variable, Matcher.quoteReplacement(getVariable(key)));
					}
					// Every backslash in the line is doubled once after substitution, so
					// C:\dir becomes C:\\dir.
					if (!variables.isEmpty())
						line = line.replaceAll("\\\\","\\\\\\\\");
				}

				script.append(line);
				script.append("\n");
			}
		}

		} finally {
			input.close();
		}


		// Create an interpreter

		Interpreter interpreter = new Interpreter();

		// Set interpreter variables

		for (String binding : bindings.keySet()) {

			// Bindings are set before eval so the script can refer to them by name.
			interpreter.set(binding, bindings.get(binding));

			System.err.println("Setting binding " + binding + "=" + bindings.get(binding));
		}

		// Eval script input stream
		return interpreter.eval(script.toString());
	}

	public void setVariable(String key, String value)
	{
		variables.put(key, value);
	}

	public String getVariable(String key)
	{
		return variables.get(key);
	}

	public void setBinding(String key, Object value)
	{
		System.err.println("Putting binding " + key + "=" + value);
		bindings.put(key, value);
	}

	public Object getBidning(String key)
	{
		return bindings.get(key);
	}

	public HashMap<String, String> getVariables() {
		return variables;
	}

	public void setVariables(HashMap<String, String> variables) {
		this.variables = variables;
	}

	public HashMap<String, Object> getBindings() {
		return bindings;
	}

	public void setBindings(HashMap<String, Object> bindings) {
		this.bindings = bindings;
	}
}
