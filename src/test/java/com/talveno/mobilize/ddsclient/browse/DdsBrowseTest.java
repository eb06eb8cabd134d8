package com.talveno.mobilize.ddsclient.browse;

import static org.junit.Assert.assertEquals;

import com.talveno.mobilize.ddsclient.StandInEnv;
import com.talveno.mobilize.ddsclient.core.DdsBrowseClientFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DdsBrowseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<String> browse(int protocolVersion, DdsBrowseOptions.Action action, String path, String pattern) throws Exception {
		DdsBrowse browse = DdsBrowseClientFactory.instance().getClient(StandInEnv.info("", ""));
		browse.setDdsProtocolVersion(protocolVersion);
		try {
			DdsBrowseMessage message = new DdsBrowseMessage(action);
			message.addPrompt(DdsBrowseOptions.Prompt.DirFullPath, path);
			if (pattern != null)
				message.addPrompt(DdsBrowseOptions.Prompt.Pattern, pattern);
			browse.sendDdsBrowseMessage(message);
			List<String> found = new ArrayList<String>();
			for (FileInfo info : message.getFileInfos())
				found.add(info.getParent().substring(folder.getRoot().getPath().length()) + "/" + info.getFile() + (info.getIsDir() ? "/" : " " + info.getSize()));
			return found;
		} finally {
			browse.closeConnection();
		}
	}

	private String tree() throws Exception {
		Files.write(folder.newFile("a.txt").toPath(), "abc".getBytes("UTF-8"));
		Files.write(folder.newFile("b.log").toPath(), "hello".getBytes("UTF-8"));
		Files.write(new File(folder.newFolder("sub"), "c.txt").toPath(), "c".getBytes("UTF-8"));
		folder.newFile(".hidden");
		return folder.getRoot().getPath();
	}

	@Test(timeout = 20000)
	public void listsAFolderOverTheDetachedExecute() throws Exception {
		List<String> found = browse(22, DdsBrowseOptions.Action.ListDir, tree(), null);
		assertEquals("[/a.txt 3, /b.log 5, /sub/]", found.toString());
	}

	@Test(timeout = 20000)
	public void searchesByNameWithRunBelowVersion21() throws Exception {
		List<String> found = browse(20, DdsBrowseOptions.Action.SearchDir, tree(), "*.txt");
		assertEquals("[/a.txt 3, /sub/c.txt 1]", found.toString());
	}

	@Test(timeout = 20000, expected = DdsBrowseFileNotFoundException.class)
	public void missingPathIsNotFound() throws Exception {
		browse(22, DdsBrowseOptions.Action.ListDir, new File(folder.getRoot(), "missing").getPath(), null);
	}
}
