/*
 * Text field that holds a non-negative whole number in an integer amount property. Each text
 * change is reduced to digits and parsed, so leading zeros vanish (007 shows as 7), and the text
 * is rewritten from the parsed value. Text with no digits clears the field and sets the amount to
 * 0. Edits are cut to the length limit afterwards, and a focus change selects the whole text.
 */
package br.com.quabeto.components;

import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

public class IntegerField_Own extends TextField {
	private SimpleIntegerProperty amount;
	private DecimalFormat myNumberFormat;
	private int max_lengthlimit;
	
	public IntegerField_Own() {
		// The default of five digits keeps the parsed value well inside the int range.
		this.setLimitedTextField(5);
		myNumberFormat = new DecimalFormat("0");
		amount = new SimpleIntegerProperty(this, "amount", 0);
		this.setText(myNumberFormat.format(0));
		
		this.focusedProperty().addListener((observable, oldValue, newValue) -> {
	         Platform.runLater(() -> {
	        	 selectAll();
	        });
	    });
		
		this.textProperty().addListener(new ChangeListener<String>() {
		    @Override
		    public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
		    	formatText(newValue);
		    }
		}); 
	}
	
	public void setLimitedTextField(int limit) {
		max_lengthlimit = limit;
	}
	
	@Override
	public void replaceText(int start, int end, String text) {
		super.replaceText(start, end, text);
		// The text listener has already reformatted the new text when this truncation runs. With
		// limit 5, typing 6 after 12345 gives 123456, which is cut back to 12345, and the listener
		// then updates the amount again.
		verify();
	}
	
	@Override
	public void replaceSelection(String text) {
		super.replaceSelection(text);
		verify();
	}
	
	private void verify() {
		if (getText().length() > max_lengthlimit) {
			setText(getText().substring(0, max_lengthlimit));
		}
	}

	public Integer getAmount() {
		return amount.get();
	}
	
	public SimpleIntegerProperty amountProperty() {
		return amount;
	}
	public void setAmount(Integer newValue) {
		if(newValue >= 0) {
			amount.set(newValue);
			formatText(myNumberFormat.format(newValue));
		}			
	}
	
	private void formatText(String text) {
		if(text != null && !text.isEmpty()) {
			text = text.replaceAll("[^0-9]", "");
			StringBuilder builder = new StringBuilder(text);
			if(builder.toString().length() >0) {
				Integer d = Integer.parseInt(builder.toString());
				amount.set(d);
				this.setText(myNumberFormat.format(d));
			}else {
				amount.set(0);
				this.setText("");
			}
			
		}else {
			amount.set(0);
			this.setText("");
		}
	}
	
	public void deleteText(int start, int end) {
		StringBuilder builder = new StringBuilder(this.getText());
		builder.delete(start, end);
		formatText(builder.toString());
		this.selectRange(start, start);
	}
}
