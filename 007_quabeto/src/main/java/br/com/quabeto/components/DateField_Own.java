/*
 * Text field that masks digits as a day/month/year date. On every text change or deletion, the
 * text is stripped to digits, slashes are inserted after the second and fourth digit, and the
 * result is cut to ten characters.
 */
package br.com.quabeto.components;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

public class DateField_Own extends TextField {

	public DateField_Own() {
		this.textProperty().addListener(new ChangeListener<String>() {
		    @Override
		    public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
		    	formatText(newValue);
		    }
		}); 
	}
	
	private void formatText(String text) {
		
		if(text != null && !text.isEmpty()) {
			
			text = text.replaceAll("[^0-9]", "");			
			StringBuilder builder = new StringBuilder(text);
			
			if(text.length() >= 2)
				builder.insert(2, "/");
			
			// Index 5 accounts for the slash already inserted at 2, so 25122023 becomes
			// 25/12/2023.
			if(text.length() >= 4)
				builder.insert(5, "/");			
				
			if(builder.toString().length() > 10)
				this.setText(builder.toString().substring(0, 10));
			else
				this.setText(builder.toString());
		}
		else {
			this.setText("");	
		}			

	}
	
	@Override
	public void deleteText(int start, int end) {
		StringBuilder builder = new StringBuilder(this.getText());
		builder.delete(start, end);
		formatText(builder.toString());
		this.selectRange(start, start);
	}
}
