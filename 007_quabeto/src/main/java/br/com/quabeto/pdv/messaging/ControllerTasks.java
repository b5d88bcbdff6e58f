/*
 * Keeps an in-memory list of Message tasks behind a lazily created singleton. Tasks are appended
 * in order, getNextTask only looks at the head without removing it, and setCompleteTask flags a
 * task by unique_ID while leaving it in the list.
 */
package br.com.quabeto.pdv.messaging;

import java.util.ArrayList;
import java.util.List;

public class ControllerTasks {
	
	
	private static ControllerTasks singleton_ControllerTask = null;
	private List<Message> listTask = new ArrayList<Message>();
	private Message lastMessageAdded = null;
	
	private ControllerTasks() {
		
	}
	
	
	public static ControllerTasks getInstance() {
		if(singleton_ControllerTask == null) {
			singleton_ControllerTask = new ControllerTasks();
		}
		
		return singleton_ControllerTask;
	}
	

	/**
	 * Returns the live list, so changes a caller makes to it change the queue itself.
	 */
	public List<Message> getListTasks() {
		return listTask;
	}
	
	public Message getLastAdded() {
		if(this.lastMessageAdded != null) {
			return this.lastMessageAdded;
		}
		
		return null;
	}
	
	public void addTask(Message message) {
		this.lastMessageAdded = message;
		listTask.add(this.lastMessageAdded);
	}
	
	
	public void setCompleteTask(Message message) {
		
		Message local = null;
		for(int i=0; i<listTask.size(); i++) {
			local = listTask.get(i);
			// IDs are compared ignoring case, and only the first match is flagged. An ID that is
			// not in the list changes nothing.
			if(local.getUnique_ID().equalsIgnoreCase(message.getUnique_ID())) {
				local.setCompleted(true);
				listTask.set(i, local);
				break;
			}
		}
		
	}
	
	public Message getNextTask() {
		if(listTask.size() > 0) {
			return listTask.get(0);
		}
		return null;
	}

}
