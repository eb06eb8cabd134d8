import com.talveno.mobilize.ddsclient.admin.DdsAdmin;
import com.talveno.mobilize.ddsclient.admin.DdsGrant;
import com.talveno.mobilize.ddsclient.admin.DdsQuery;
import com.talveno.mobilize.ddsclient.admin.DdsSet;
import com.talveno.mobilize.ddsclient.core.DdsAdminClientFactory;
import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

/**
 * Runs a few admin commands on the control service that -DCFGFILEPATH's dds.cfg describes (its
 * port, security folder), as the default admin user of this machine's service.
 */
public class DdsAdminExample {
	public static void main(String[] args) throws Exception {
		DdsAdmin admin = DdsAdminClientFactory.instance().getClient(new DdsConnectionInfo());
		try {
			DdsMessage[] messages = {
				new DdsQuery(DdsQuery.AgentProperty.version),
				new DdsGrant(DdsGrant.Action.grant, DdsGrant.Privilege.display, "host1", null, "customer*Admin"),
				new DdsQuery(DdsQuery.AgentProperty.grants),
				new DdsSet("logretention", "14"),
				new DdsQuery(DdsQuery.AgentProperty.logretention)};
			for (DdsMessage message : messages) {
				admin.sendDdsMessage(message);
				System.out.println(message.getDdsCmd() + " -> " + message.getResponse());
			}
		} finally {
			admin.closeConnection();
		}
	}
}
