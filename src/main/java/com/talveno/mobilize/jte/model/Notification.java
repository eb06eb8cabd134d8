/*
 * Carries a severity, a text and a message. They are set once from a Builder at construction and
 * then read through getters, since the class has no setters.
 */
package com.talveno.mobilize.jte.model;

public class Notification {

	public enum Severity {
		FATAL,
		ERROR,
		WARN,
		INFO
	}

	private Severity severity;
	private String text;
	private String message;

	public static class Builder {
		private Severity severity;
		private String text;
		private String message;

		public Builder severity(Severity severity) {
			this.severity = severity;
			return this;
		}

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		/**
		 * Any field never set on the builder stays null. Each call makes a new Notification from
		 * the builder's current values.
		 */
		public Notification build() {
			return new Notification(this);
		}
	}

	/**
	 * Protected so that a subclass can pass in its own Builder subtype and let this constructor
	 * copy the shared fields.
	 */
	protected Notification(Builder builder) {
		severity = builder.severity;
		text = builder.text;
		message = builder.message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getText() {
		return text;
	}

	public String getMessage() {
		return message;
	}
}
