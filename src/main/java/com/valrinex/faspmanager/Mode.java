/*
 * The three transfer modes; toString yields the command-line value, so Receive prints as recv.
 */
package com.valrinex.faspmanager;

public enum Mode {
	Send("send"),
	Receive("recv"),
	TestLogin("test-login");
	
	private String commandLineValue;
	
	Mode(String commandLineoption) {
		commandLineValue = commandLineoption;
	}
	
	@Override public String toString() {
		return commandLineValue;
	}
}
