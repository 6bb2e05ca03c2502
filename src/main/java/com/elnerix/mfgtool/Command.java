package com.elnerix.mfgtool;

/**
 * One CMD element of a LIST in a profile's UCL file: one row of the command table.
 */
public class Command {
	/** The state attribute: the phase the command runs in. */
	private String state;
	/** The type attribute. */
	private String type;
	/** The body attribute. */
	private String body;
	/** The text of the CMD element, its description. */
	private String value;

	public Command(String state, String type, String body, String value) {
		this.state = state;
		this.type = type;
		this.body = body;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getCMD() {
		return body;
	}

	public String getValue() {
		return value;
	}
}
