/*
 * Holds one customer agreement entry and maps it to and from JSON using the same lowercase keys in
 * both directions, so beanToJson output can be loaded back by jsonToBean. toString builds the text
 * shown when the object is displayed, adding the matricula only when one is set.
 */
package br.com.quabeto.pdv.beans;

import br.com.quabeto.pdv.interfaces.I_BeansControllerData;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanCustomerAccord implements I_BeansControllerData {

	private int id_car105;
	private int id_car100;
	private String fantasia;
	private String matricula;
	private String ids_fin134;
	private int dia_vcto;
	private int prazo_vcto;
	private double limite;
	private boolean isentar_Delivery;
	private int situacao;
	private int situacao_fin;

	@Override
	public JsonObject jsonToBean(JsonObject jsonEntrada) {
		// There is no try block, so a missing key or wrong JSON type throws to the caller. "+" is
		// returned only after every field has been set.
		JsonObjectBuilder builder = Json.createObjectBuilder();
		setId_car105(jsonEntrada.getInt("id_car105"));
		setId_car100(jsonEntrada.getInt("id_car100"));
		setFantasia(jsonEntrada.getString("fantasia"));
		setMatricula(jsonEntrada.getString("matricula"));
		// ids_fin134 is kept as the string received and is not split or validated.
		setIds_fin134(jsonEntrada.getString("ids_fin134"));
		setDia_vcto(jsonEntrada.getInt("dia_vcto"));
		setPrazo_vcto(jsonEntrada.getInt("prazo_vcto"));
		// getJsonNumber accepts both 1500 and 1500.5 and reads them as a double.
		setLimite(jsonEntrada.getJsonNumber("limite").doubleValue());
		// getBoolean needs a JSON true or false. A string such as "true" throws.
		setIsentar_Delivery(jsonEntrada.getBoolean("isentar_delivery"));
		setSituacao(jsonEntrada.getInt("situacao"));
		setSituacao_fin(jsonEntrada.getInt("situacao_fin"));
		builder.add("result", "+");
		return builder.build();
	}

	@Override
	public JsonObject beanToJson() {
		BeanUtilPDV beanUtil = new BeanUtilPDV();
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("id_car105", getId_car105());
		builder.add("id_car100", getId_car100());
		// Null strings are replaced through getStringIfNull, so each key is written even for an
		// entry that was never loaded.
		builder.add("fantasia", beanUtil.getStringIfNull(getFantasia()));
		builder.add("matricula", beanUtil.getStringIfNull(getMatricula()));
		builder.add("ids_fin134", beanUtil.getStringIfNull(getIds_fin134()));
		builder.add("dia_vcto", getDia_vcto());
		builder.add("prazo_vcto", getPrazo_vcto());
		// The double is written as a JSON number, which jsonToBean reads back through
		// getJsonNumber.
		builder.add("limite", getLimite());
		builder.add("isentar_delivery", isIsentar_Delivery());
		builder.add("situacao", getSituacao());
		builder.add("situacao_fin", getSituacao_fin());
		return builder.build();
	}

	@Override
	public String toString() {
		// Example: fantasia F with matricula 123 gives "F (matrícula 123)". A null or empty
		// matricula gives just the fantasia, which may itself be null.
		if (new BeanUtilPDV().isStringNullOrEmpty(getMatricula())) {
			return getFantasia();
		}
		return getFantasia() + " (matrícula " + getMatricula() + ")";
	}

	public int getId_car105() {
		return id_car105;
	}

	public void setId_car105(int id_car105) {
		this.id_car105 = id_car105;
	}

	public int getId_car100() {
		return id_car100;
	}

	public void setId_car100(int id_car100) {
		this.id_car100 = id_car100;
	}

	public String getFantasia() {
		return fantasia;
	}

	public void setFantasia(String fantasia) {
		this.fantasia = fantasia;
	}

	public String getMatricula() {
		return matricula;
	}

	public void setMatricula(String matricula) {
		this.matricula = matricula;
	}

	public String getIds_fin134() {
		return ids_fin134;
	}

	public void setIds_fin134(String ids_fin134) {
		this.ids_fin134 = ids_fin134;
	}

	public int getDia_vcto() {
		return dia_vcto;
	}

	public void setDia_vcto(int dia_vcto) {
		this.dia_vcto = dia_vcto;
	}

	public int getPrazo_vcto() {
		return prazo_vcto;
	}

	public void setPrazo_vcto(int prazo_vcto) {
		this.prazo_vcto = prazo_vcto;
	}

	public double getLimite() {
		return limite;
	}

	public void setLimite(double limite) {
		this.limite = limite;
	}

	public boolean isIsentar_Delivery() {
		return isentar_Delivery;
	}

	public void setIsentar_Delivery(boolean isentar_Delivery) {
		this.isentar_Delivery = isentar_Delivery;
	}

	public int getSituacao() {
		return situacao;
	}

	public void setSituacao(int situacao) {
		this.situacao = situacao;
	}

	public int getSituacao_fin() {
		return situacao_fin;
	}

	public void setSituacao_fin(int situacao_fin) {
		this.situacao_fin = situacao_fin;
	}
}
