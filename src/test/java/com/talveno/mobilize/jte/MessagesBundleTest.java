package com.talveno.mobilize.jte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Every key the desktop client reads through Messages.getString is in the bundle, and the values
 * the code parses parse.
 */
public class MessagesBundleTest {

	protected static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** The string literals inside each Messages.getString( ... ) call, up to its closing parenthesis. */
	protected static Set<String> keysReadByTheCode() throws Exception {
		Set<String> keys = new TreeSet<String>();
		Collection<File> sources = FileUtils.listFiles(new File("src/main/java/com/talveno/mobilize/jte"), new String[] { "java" }, true);
		for (File source : sources) {
			if (source.getPath().contains(File.separator + "web" + File.separator)) {
				continue;
			}
			String text = FileUtils.readFileToString(source, "UTF-8");
			for (int start = text.indexOf("Messages.getString("); start >= 0; start = text.indexOf("Messages.getString(", start + 1)) {
				int end = start + "Messages.getString(".length();
				boolean inString = false;
				for (int depth = 1; depth > 0; end++) {
					char c = text.charAt(end);
					if (c == '"' && text.charAt(end - 1) != '\\') {
						inString = !inString;
					} else if (!inString && c == '(') {
						depth++;
					} else if (!inString && c == ')') {
						depth--;
					}
				}
				Matcher literal = LITERAL.matcher(text.substring(start, end));
				while (literal.find()) {
					keys.add(literal.group(1));
				}
			}
		}
		return keys;
	}

	@Test
	public void bundleHoldsEveryKeyTheCodeReads() throws Exception {
		Set<String> keys = keysReadByTheCode();
		assertTrue(keys.size() > 300);
		assertTrue(keys.contains("SubscriptionsPanel.confirmDelete.multiple.message"));
		Set<String> missing = new TreeSet<String>();
		for (String key : keys) {
			if (Messages.getString(key).equals("!" + key + "!")) {
				missing.add(key);
			}
		}
		assertEquals("keys missing from messages.properties", new TreeSet<String>(), missing);
	}

	@Test
	public void parsedValuesParse() throws Exception {
		for (String key : keysReadByTheCode()) {
			String value = Messages.getString(key);
			if (value.endsWith(".png")) {
				assertNotNull(key + " names no image", Messages.class.getResource(value));
			}
			if (key.startsWith("restApi.") && value.contains("{0")) {
				assertTrue(key, MessageFormat.format(value, 239303L, 7L).contains("/239303"));
			}
		}
		Integer.parseInt(Messages.getString("ThickClient.maxConcurrentTransfers"));
		Integer.parseInt(Messages.getString("ThickClient.maxNumberOfSubscriptions"));
		assertEquals(3, Messages.getString("HintLogicExecutor.gray.color.rgb.win").split(",").length);
		assertTrue(Messages.getString("ThickClient.version").matches("\\d+\\.\\d+\\.\\d+"));
	}
}
