package com.talveno.mobilize.ddsclient.messagebus;

/**
 * The answer to a command that succeeded; DdsCommandResponseParser builds it when no fault element
 * appears.
 */
public class DdsCommandSuccess extends DdsCommandResponse {

	public DdsCommandSuccess() {
	}

	/**
	 * An answer to the command: it carries the command's manager, source, priority, transaction,
	 * job and component ids, so the sender can match it to what it sent.
	 */
	public DdsCommandSuccess(DdsCommand command) {
		props.putAll(command.headers);
		props.putAll(command.internalProps);
		putIfSet("jobid", command.getJobId());
		putIfSet("componentid", command.getComponentId());
	}

	private void putIfSet(String name, String value) {
		if (value != null) {
			props.put(name, value);
		}
	}
}
