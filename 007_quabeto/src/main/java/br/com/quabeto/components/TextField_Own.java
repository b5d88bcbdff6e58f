/*
 * JavaFX text field that caps its text length (50 by default) and can reject non-digit input,
 * checking each edit in replaceText and replaceSelection before passing it to TextField.
 */
package br.com.quabeto.components;

import javafx.scene.control.TextField;

public class TextField_Own extends TextField{
	
	private int max_lengthlimit;
	private boolean acceptOnlyNumber = false;
	
	public boolean isAcceptOnlyNumber() {
		return acceptOnlyNumber;
	}

	public void setAcceptOnlyNumber(boolean acceptOnlyNumber) {
		this.acceptOnlyNumber = acceptOnlyNumber;
	}
	
	public TextField_Own() {
		this.max_lengthlimit = 50;
	}
	
	public void setLimitedTextField(int limit) {
		max_lengthlimit = limit;
	}
	
	@Override
	public void replaceText(int start, int end, String text) {
		if(validate(text)) {
			if(text.equals("")) {
				super.replaceText(start, end, text);
			}else {
				// Resulting length is current minus replaced range plus insertion; at 48 chars,
				// swapping 1 for 3 gives 50 and passes, while an edit over the limit is dropped
				// whole.
				if(this.getText().length() - (end - start) + text.length() <= max_lengthlimit) {
					super.replaceText(start, end, text);
				}
			}			
		}
	}
	
	@Override
	public void replaceSelection(String text) {
		if(validate(text)) {
			if(text.equals("")) {
				super.replaceSelection(text);
			}else {
				// Selected characters count as freed room, so a paste is cut to fit rather than
				// rejected.
				int available = max_lengthlimit - this.getText().length() + this.getSelection().getLength();
				if(available > 0) {	
					
					if(text.length() > available)
						text = text.substring(0, available);
					
					super.replaceSelection(text);
				}
			}
		}
	}
	
	private boolean validate(String text) {
        if(isAcceptOnlyNumber())
        	return text.matches("[0-9]*");
        else
        	return true;
    }
}
