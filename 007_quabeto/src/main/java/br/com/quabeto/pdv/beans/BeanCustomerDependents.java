/*
 * Holds one dependent of a customer and maps it to and from JSON with the same lowercase keys in
 * both directions. The birth date is written only when set. toString builds the label shown when
 * the object is displayed.
 */
package br.com.quabeto.pdv.beans;

import br.com.quabeto.pdv.interfaces.I_BeansControllerData;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.util.Date;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanCustomerDependents implements I_BeansControllerData {

	private int id_car112;
	private String name;
	private String level_parent;
	private Date dBirth;

	@Override
	public JsonObject jsonToBean(JsonObject jsonEntrada) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		// A missing key or wrong type is caught and reported as "-" with msg. Fields set before
		// the failure keep their new values.
		try {
			BeanUtilPDV p = new BeanUtilPDV();
			setId_car112(jsonEntrada.getInt("id_car112"));
			setName(jsonEntrada.getString("name"));
			setLevel_parent(jsonEntrada.getString("level_parent"));
			// dBirth is optional. When it is absent, the previous date is kept rather than
			// cleared.
			if (jsonEntrada.containsKey("dBirth")) {
				setdBirth(p.formatStrToDate(jsonEntrada.getString("dBirth")));
			}
			builder.add("result", "+");
		} catch (Exception e) {
			builder.add("result", "-");
			builder.add("msg", "Falha em " + this.getClass().getName() + ".jsonToBean" + e.getMessage());
		}
		return builder.build();
	}

	@Override
	public JsonObject beanToJson() {
		BeanUtilPDV p = new BeanUtilPDV();
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("id_car112", getId_car112());
		builder.add("name", p.getStringIfNull(getName()));
		builder.add("level_parent", p.getStringIfNull(getLevel_parent()));
		if (getdBirth() != null) {
			builder.add("dBirth", p.formatDateToStr(getdBirth()));
		}
		return builder.build();
	}

	@Override
	public String toString() {
		// Example: name N with level_parent P gives "N (P)". A null or empty level_parent gives
		// just the name.
		if (new BeanUtilPDV().isStringNullOrEmpty(getLevel_parent())) {
			return getName();
		}
		return getName() + " (" + getLevel_parent() + ")";
	}

	public int getId_car112() {
		return id_car112;
	}

	public void setId_car112(int id_car112) {
		this.id_car112 = id_car112;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLevel_parent() {
		return level_parent;
	}

	public void setLevel_parent(String level_parent) {
		this.level_parent = level_parent;
	}

	public Date getdBirth() {
		return dBirth;
	}

	public void setdBirth(Date dBirth) {
		this.dBirth = dBirth;
	}
}
