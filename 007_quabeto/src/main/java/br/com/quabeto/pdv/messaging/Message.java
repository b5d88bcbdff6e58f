/*
 * Carries one task item: a type, a JSON payload and a completed flag, identified by a string fixed
 * at creation.
 */
package br.com.quabeto.pdv.messaging;

import java.io.Serializable;

import javax.json.JsonObject;

public class Message implements Serializable {

	/**
	 * The decimal string of System.nanoTime taken when the object is created; ControllerTasks
	 * finds tasks by this value.
	 */
	private String unique_ID = Long.toString(System.nanoTime());
	private MessageType messageType;
	private JsonObject jsonValues;
	private boolean completed;
	
	public boolean isCompleted() {
		return completed;
	}
	
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	public Message() {
		String thisMillis = Double.toString(System.currentTimeMillis());
		this.completed = false;
	}
	
	public String getUnique_ID() {
		return this.unique_ID;
	}
	
	public MessageType getMessageType() {
		return messageType;
	}
	
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}
	
	public JsonObject getJsonValues() {
		return jsonValues;
	}
	
	public void setJsonValues(JsonObject jsonValues) {
		this.jsonValues = jsonValues;
	}
	
}
