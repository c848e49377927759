package com.garvelin.dexcomlibrary.model;

/**
 * The validity of a message, keyed by its message id.
 *
 */
public class ValidityResult
{
	/**
	 * Has only the implicit constructor, so both fields stay null until set.
	 */
	@DatabaseColumn("message_id")
	private String MessageId;

	@DatabaseColumn("validity")
	private String Validity;

	public String getMessageId() { return this.MessageId; }

	public String getValidity() { return this.Validity; }

	public void setMessageId(String messageId) {this.MessageId = messageId;}

	public void setValidity(String validity) {this.Validity = validity;}

}
