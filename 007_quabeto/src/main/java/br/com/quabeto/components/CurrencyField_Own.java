/*
 * Text field that holds a non-negative money amount with two decimals and keeps its text and an
 * amount property in step. Every change of the text, including deletions and setAmount, passes
 * through formatText. That method keeps only the digits, reads the last two as cents, then writes
 * back both the parsed value and its formatted text. A focus change selects the whole text.
 */
package br.com.quabeto.components;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

public class CurrencyField_Own extends TextField {
	private SimpleDoubleProperty amount;
	private  DecimalFormatSymbols mySymbols;
	private  DecimalFormat myNumberFormat ;
	
	public CurrencyField_Own(Locale locale) {
		this(locale, 0.00);
	}
	
	public CurrencyField_Own(Locale locale, Double initAmount) {
		mySymbols = new DecimalFormatSymbols( locale );
		mySymbols.setDecimalSeparator( '.' );
		mySymbols.setGroupingSeparator( '.' );
		myNumberFormat = new DecimalFormat( "0.00", mySymbols );
		amount = new SimpleDoubleProperty(this, "amount", initAmount);
		this.setText(myNumberFormat.format(initAmount));
		
		// Deferred with runLater so the selection is applied after the focus change itself has
		// been processed.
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
	
	public Double getAmount() {
		return amount.get();
	}
	
	public SimpleDoubleProperty amountProperty() {
		return amount;
	}
	public void setAmount(Double newValue) {
		// Negative values are ignored, leaving both amount and text unchanged.
		if(newValue >= 0) {
			amount.set(newValue);
			formatText(myNumberFormat.format(newValue));
		}			
	}
	
	private void formatText(String text) {
		if(text != null && !text.isEmpty()) {
			// Typing 4 after 1.23 gives 1.234, stripped to 1234 and read as 12.34; a lone 5 is
			// padded to 005 and becomes 0.05.
			text = text.replaceAll("[^0-9]", "");
			while(text.length() < 3)
				text = "0"+text;
			StringBuilder builder = new StringBuilder(text);
			
			builder.insert(text.length()-2, ".");
			
			Double d = Double.parseDouble(builder.toString());
			amount.set(d);
			this.setText(myNumberFormat.format(d));
		}
	}
	
	// Texto anexado é ignorado.
	@Override
	public void appendText(String text) {
	}
	
	public void deleteText(int start, int end) {
		StringBuilder builder = new StringBuilder(this.getText());
		builder.delete(start, end);
		formatText(builder.toString());
		this.selectRange(start, start);
		this.positionCaret(this.getText().length());
	}
}
