package org.raldadex.clx.builder;

/**
 * A rules or macros document that cannot be built. When the element is known, the message ends
 * with its simple path, e.g. "Unknown formula foo at /rules/rule[2]/foo".
 */
public class ClxBuilderException extends Exception {

	public ClxBuilderException(final String message) {
		super(message);
	}

	public ClxBuilderException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ClxBuilderException(final String message, final String path) {
		super(message + " at " + path);
	}

	public ClxBuilderException(final String message, final String path,
			final Throwable cause) {
		super(message + " at " + path, cause);
	}
}
