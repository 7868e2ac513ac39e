package com.valrinex.faspmanager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One option on ascp's command line, with its value if it takes one.
 */
class AscpParameter {
	private final AscpOption option;
	private final String value;

	AscpParameter(AscpOption option) {
		this(option, null);
	}

	/**
	 * The value goes on the command line as its text.
	 */
	AscpParameter(AscpOption option, Object value) {
		this.option = option;
		this.value = value == null ? null : value.toString();
	}

	/**
	 * A short option and its value give two words, a long option gives "--option=value", and
	 * Source, Destination and Custom give the bare value.
	 */
	List<String> getCommandLineWords() {
		if (option == AscpOption.Source || option == AscpOption.Destination || option == AscpOption.Custom) {
			return Collections.singletonList(value);
		}
		if (value == null) {
			return Collections.singletonList(option.getOpt());
		}
		if (option.getOpt().startsWith("--")) {
			return Collections.singletonList(option.getOpt() + "=" + value);
		}
		return Arrays.asList(option.getOpt(), value);
	}
}
