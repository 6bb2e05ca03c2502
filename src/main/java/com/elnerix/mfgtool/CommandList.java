package com.elnerix.mfgtool;

import java.util.ArrayList;

/**
 * One LIST element of a profile's UCL file: a named list of commands.
 */
public class CommandList {
	private String name;
	private String description;
	private ArrayList<Command> list = new ArrayList<Command>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Adds one CMD of this list, in the order of the UCL file.
	 */
	public void addToList(String state, String type, String body, String text) {
		list.add(new Command(state, type, body, text));
	}

	/**
	 * @return the commands of this list, the rows of the command table
	 */
	public ArrayList<Command> getList() {
		return list;
	}
}
