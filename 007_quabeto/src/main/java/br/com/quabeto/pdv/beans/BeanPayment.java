/*
 * Carries a record of an id, a description, group, ordering and process numbers, a sale flag, an
 * accord flag, six database flags and a two-decimal value, and converts it to and from a
 * javax.json object. jsonToBean reads the same fourteen keys that beanToJson writes, so the output
 * of beanToJson can be fed back into jsonToBean. The ticket line array is kept only through its
 * own getter and setter and takes part in neither conversion. Both conversions go through the
 * public accessors, so logic added to a setter or getter also applies to JSON traffic.
 */
package br.com.quabeto.pdv.beans;

import br.com.quabeto.pdv.interfaces.I_BeansControllerData;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanPayment implements I_BeansControllerData {

	private int id_fin134;
	private String description;
	private int formGroup;
	private int ordenacao;
	private int specificProcess = 0;
	private boolean fixOnSale;
	/**
	 * Defaults to true, so a bean built with the constructor counts as allowed until jsonToBean or
	 * the setter says otherwise.
	 */
	private boolean allowed_By_Accord_Config=true;
	private boolean useDataBase1 = false;
	private boolean useDataBase2 = false;
	private boolean useDataBase3 = false;
	private boolean useDataBase4 = false;
	private boolean useDataBase5 = false;
	private boolean useDataBase6 = false;
	private JsonArray jsonArrayLinesTicket = null;
	/**
	 * Starts as zero with scale 2 (0.00); values set later keep whatever scale they arrive with.
	 */
	private BigDecimal bd_Value = new BigDecimal(0).setScale(2,
			RoundingMode.HALF_UP);

	@Override
	public JsonObject jsonToBean(JsonObject jsonEntrada) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		setDescription(jsonEntrada.getString("description"));
		setId_fin134(jsonEntrada.getInt("id_fin134"));
		setFormGroup(jsonEntrada.getInt("formGroup"));
		setFixOnSale(jsonEntrada.getBoolean("fixOnSale"));
		setAllowed_By_Accord_Config(jsonEntrada.getBoolean("Allowed_By_Accord_Config"));
		setSpecificProcess(jsonEntrada.getInt("specificProcess"));
		// bigDecimalValue keeps the scale of the JSON text, so 12.5 is stored with scale 1, not as
		// 12.50.
		setBd_Value(jsonEntrada.getJsonNumber("Bd_Value").bigDecimalValue()); 
		setOrdenacao(jsonEntrada.getInt("ordenacao"));
		setUseDataBase1(jsonEntrada.getBoolean("useDataBase1"));
		setUseDataBase2(jsonEntrada.getBoolean("useDataBase2"));
		setUseDataBase3(jsonEntrada.getBoolean("useDataBase3"));
		setUseDataBase4(jsonEntrada.getBoolean("useDataBase4"));
		setUseDataBase5(jsonEntrada.getBoolean("useDataBase5"));
		setUseDataBase6(jsonEntrada.getBoolean("useDataBase6"));
		builder.add("result", "+");
		return builder.build();

	}

	@Override
	public JsonObject beanToJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("id_fin134", getId_fin134());
		builder.add("description", getDescription());
		builder.add("formGroup", getFormGroup());
		builder.add("ordenacao", getOrdenacao());
		builder.add("specificProcess", getSpecificProcess());
		builder.add("fixOnSale", isFixOnSale());
		// Written as a double, so trailing zeros are lost: 10.50 goes out as 10.5, and jsonToBean
		// then reads it back with scale 1.
		builder.add("Bd_Value", getBd_Value().doubleValue());
		builder.add("useDataBase1", isUseDataBase1());
		builder.add("useDataBase2", isUseDataBase2());
		builder.add("useDataBase3", isUseDataBase3());
		builder.add("useDataBase4", isUseDataBase4());
		builder.add("useDataBase5", isUseDataBase5());
		builder.add("useDataBase6", isUseDataBase6());
		builder.add("Allowed_By_Accord_Config", isAllowed_By_Accord_Config());
		return builder.build();
	}

	public boolean isAllowed_By_Accord_Config() {
		return allowed_By_Accord_Config;
	}

	public void setAllowed_By_Accord_Config(boolean allowed_By_Accord_Config) {
		this.allowed_By_Accord_Config = allowed_By_Accord_Config;
	}
	
	public BeanPayment() {
		super();
		this.setSpecificProcess(0);
	}

	/**
	 * Kept only in memory; neither jsonToBean nor beanToJson reads or writes it.
	 */
	public void setjsonArrayLinesTicket(JsonArray jsonArrayLinesTicket) {
		this.jsonArrayLinesTicket = jsonArrayLinesTicket;
	}

	public JsonArray getjsonArrayLinesTicket() {
		return jsonArrayLinesTicket;
	}

	public int getSpecificProcess() {
		return specificProcess;
	}

	public void setSpecificProcess(int specificProcess) {
		this.specificProcess = specificProcess;
	}

	public boolean isFixOnSale() {
		return fixOnSale;
	}

	public void setFixOnSale(boolean fixOnSale) {
		this.fixOnSale = fixOnSale;
	}

	@Override
	public String toString() {
		return "id_fin134:" + this.getId_fin134() + "description:"
				+ this.getDescription() + "formGroup:" + this.getFormGroup()
				+ "ordenacao:" + this.getOrdenacao() + "value:"
				+ this.getBd_Value().doubleValue();
	}

	public boolean isUseDataBase1() {
		return useDataBase1;
	}

	public void setUseDataBase1(boolean useDataBase1) {
		this.useDataBase1 = useDataBase1;
	}

	public boolean isUseDataBase2() {
		return useDataBase2;
	}

	public void setUseDataBase2(boolean useDataBase2) {
		this.useDataBase2 = useDataBase2;
	}

	public boolean isUseDataBase3() {
		return useDataBase3;
	}

	public void setUseDataBase3(boolean useDataBase3) {
		this.useDataBase3 = useDataBase3;
	}

	public boolean isUseDataBase4() {
		return useDataBase4;
	}

	public void setUseDataBase4(boolean useDataBase4) {
		this.useDataBase4 = useDataBase4;
	}

	public boolean isUseDataBase5() {
		return useDataBase5;
	}

	public void setUseDataBase5(boolean useDataBase5) {
		this.useDataBase5 = useDataBase5;
	}

	public boolean isUseDataBase6() {
		return useDataBase6;
	}

	public void setUseDataBase6(boolean useDataBase6) {
		this.useDataBase6 = useDataBase6;
	}

	public int getOrdenacao() {
		return ordenacao;
	}

	public void setOrdenacao(int ordenacao) {
		this.ordenacao = ordenacao;
	}

	public int getFormGroup() {
		return formGroup;
	}

	public void setFormGroup(int formGroup) {
		this.formGroup = formGroup;
	}

	public BigDecimal getBd_Value() {
		return bd_Value;
	}

	public void setBd_Value(BigDecimal bd_Value) {
		this.bd_Value = bd_Value;
	}

	public int getId_fin134() {
		return id_fin134;
	}

	public void setId_fin134(int id_fin134) {
		this.id_fin134 = id_fin134;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
