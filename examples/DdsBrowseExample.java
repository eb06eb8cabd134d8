import com.talveno.mobilize.ddsclient.browse.DdsBrowse;
import com.talveno.mobilize.ddsclient.browse.DdsBrowseMessage;
import com.talveno.mobilize.ddsclient.browse.DdsBrowseOptions;
import com.talveno.mobilize.ddsclient.browse.FileInfo;
import com.talveno.mobilize.ddsclient.core.DdsBrowseClientFactory;
import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;

/**
 * Lists the folder given as argument on the control service that -DCFGFILEPATH's dds.cfg describes.
 */
public class DdsBrowseExample {
	public static void main(String[] args) throws Exception {
		DdsBrowse browse = DdsBrowseClientFactory.instance().getClient(new DdsConnectionInfo());
		try {
			DdsBrowseMessage message = new DdsBrowseMessage(DdsBrowseOptions.Action.ListDir);
			message.addPrompt(DdsBrowseOptions.Prompt.DirFullPath, args[0]);
			browse.sendDdsBrowseMessage(message);
			for (FileInfo info : message.getFileInfos())
				System.out.println((info.getIsDir() ? "dir  " : info.getSize() + "\t") + info.getFile());
		} finally {
			browse.closeConnection();
		}
	}
}
