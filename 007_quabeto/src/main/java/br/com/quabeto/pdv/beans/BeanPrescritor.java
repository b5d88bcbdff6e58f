/*
 * Carries a record of an id, a type number, a name and a congregation string and converts it to
 * and from a javax.json object; jsonToBean reads the same four keys that beanToJson writes, so the
 * output of one can be read back by the other.
 */
package br.com.quabeto.pdv.beans;

import br.com.quabeto.pdv.interfaces.I_BeansControllerData;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanPrescritor implements  I_BeansControllerData{
	private int id_cfg120;
	private String name;
	private String congregation;
	private int type_prescriber;
	
	
	public int getType_prescriber() {
		return type_prescriber;
	}

	public void setType_prescriber(int type_prescriber) {
		this.type_prescriber = type_prescriber;
	}

	@Override
	public JsonObject jsonToBean(JsonObject jsonEntrada) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		setId_cfg120(jsonEntrada.getInt("id_cfg120"));
		setType_prescriber(jsonEntrada.getInt("type_prescriber"));
		setName(jsonEntrada.getString("name"));
		setCongregation(jsonEntrada.getString("congregation"));
		builder.add("result","+");
		return builder.build();
		
	}

	@Override
	public JsonObject beanToJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("id_cfg120", getId_cfg120());
		builder.add("type_prescriber", getType_prescriber());
		builder.add("name", getName());
		builder.add("congregation", getCongregation());
		return builder.build();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	

	public String getCongregation() {
		return congregation;
	}

	public void setCongregation(String congregation) {
		this.congregation = congregation;
	}

	public int getId_cfg120() {
		return id_cfg120;
	}

	public void setId_cfg120(int id_cfg120) {
		this.id_cfg120 = id_cfg120;
	}

	
}
