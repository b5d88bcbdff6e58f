/*
 * Holds one display row of a product list as JavaFX string properties, so each value arrives
 * already formatted as text and can be observed or bound. sequencial, unitario, qtde, total and
 * percentual each have a getter, a setter and an xxxProperty accessor; description is reached
 * through getName, setName and nameProperty as well as getDescription, which returns the same
 * property object; observation is exposed only as its property.
 */
package br.com.quabeto.pdv.beans;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class View_ProductsTable {
	
	
	private final StringProperty sequencial;
	private final StringProperty description;
	private final StringProperty percentual;
	private final StringProperty unitario;
	private final StringProperty qtde;
	private final StringProperty total;
	private final StringProperty observation;

	
	/**
	 * Parameters come in a different order from the fields (description, unitario, qtde,
	 * percentual, total, sequencial, observation); swapping two String arguments still compiles
	 * and puts a value in the wrong property.
	 */
	public View_ProductsTable(String description, String unitario,
			String qtde, String percentual, String total, String sequencial, String observation) {
		super();
		this.percentual = new SimpleStringProperty(this, "percentual", percentual);
		this.unitario = new SimpleStringProperty(this, "unitario", unitario);
		this.description = new SimpleStringProperty(this, "description", description);
		this.qtde = new SimpleStringProperty(this, "unitario", qtde);
		this.total = new SimpleStringProperty(this, "total", total);
		this.sequencial=new SimpleStringProperty(this, "sequencial",sequencial);
		this.observation = new SimpleStringProperty(this, "observation", observation); 
	}

	
	public StringProperty getDescription() {
		return description;
	}

	

	

	public StringProperty getObservation() {
		return observation;
	}

	

	
	/**
	 * The accessors are final, so a subclass cannot change how the row's values are read or
	 * written.
	 */
	public final String getSequencial() {
		return this.sequencial.get();
	}

	public final void setSequencial(String value) {
		this.sequencial.set(value);
	}

	public final StringProperty sequencialProperty() {
		return this.sequencial;
	}
	
	public final String getName() {
		return this.description.get();
	}

	public final void setName(String value) {
		this.description.set(value);
	}

	public final StringProperty nameProperty() {
		return this.description;
	}

	public final String getUnitario() {
		return this.unitario.get();
	}

	public final void setUnitario(String value) {
		this.unitario.set(value);
	}

	public final StringProperty unitarioProperty() {
		return this.unitario;
	}

	public final String getQtde() {
		return this.qtde.get();
	}

	public final void setQtde(String value) {
		this.qtde.set(value);
	}

	public final StringProperty qtdeProperty() {
		return this.qtde;
	}
	
	public final String getTotal() {
		return this.total.get();
	}

	public final void setTotal(String value) {
		this.total.set(value);
	}

	public final StringProperty totalProperty() {
		return this.total;
	}
	
	public final String getPercentual() {
		return this.percentual.get();
	}

	public final void setPercentual(String value) {
		this.percentual.set(value);
	}

	public final StringProperty percentualProperty() {
		return this.percentual;
	}
	

}
