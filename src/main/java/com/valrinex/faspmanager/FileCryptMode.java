package com.valrinex.faspmanager;

/**
 * The type of encryption to use when transferring a file. These values represent
 * the operation requested to encrypt or decrypt a file, not encryption types
 * such as cleartext or aes128.
 *
 */
public enum FileCryptMode {
	Encrypt("encrypt"),
	Decrypt("decrypt");

	private String commandLineValue;

	FileCryptMode(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		// Returns the lowercase command-line value, not the constant name. Encrypt prints
		// "encrypt".
		return commandLineValue;
	}
}
