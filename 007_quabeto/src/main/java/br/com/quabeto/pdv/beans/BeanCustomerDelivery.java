/*
 * Holds a delivery contact, its address, coordinates, distance and fee, and maps them to and from
 * JSON with capitalized keys that are the same in both directions. Strings are written through
 * BeanUtilPDV.getStringIfNull, so every key is present in the output that jsonToBean expects.
 */
package br.com.quabeto.pdv.beans;

import br.com.quabeto.pdv.interfaces.I_BeansControllerData;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanCustomerDelivery implements I_BeansControllerData {

	private String nome;
	private String telefone;
	private String CEP;
	private String logradouro;
	private String logradouroNumero;
	private String complemento;
	private String bairro;
	private String cidade;
	private String estado;
	private String coord_gps;
	private int distancia;
	private int id_cfg100;
	private double valorTaxa;

	@Override
	public JsonObject jsonToBean(JsonObject jsonEntrada) {
		// There is no try block, so all thirteen keys are required: a missing one or a wrong JSON
		// type throws to the caller. "+" is returned only after every field has been set.
		JsonObjectBuilder builder = Json.createObjectBuilder();
		setNome(jsonEntrada.getString("Nome"));
		setTelefone(jsonEntrada.getString("Telefone"));
		setCEP(jsonEntrada.getString("CEP"));
		setLogradouro(jsonEntrada.getString("Logradouro"));
		setLogradouroNumero(jsonEntrada.getString("LogradouroNumero"));
		setComplemento(jsonEntrada.getString("Complemento"));
		setBairro(jsonEntrada.getString("Bairro"));
		setCidade(jsonEntrada.getString("Cidade"));
		setEstado(jsonEntrada.getString("Estado"));
		// The coordinates are kept as a single string exactly as received and are not parsed.
		setCoord_gps(jsonEntrada.getString("Coord_gps"));
		// getInt truncates a decimal JSON number, so a distance of 12.7 is read as 12. The same
		// applies to Id_cfg100.
		setDistancia(jsonEntrada.getInt("Distancia"));
		setId_cfg100(jsonEntrada.getInt("Id_cfg100"));
		// getJsonNumber keeps any fractional part of the fee; for example, 7.5 stays 7.5.
		setValorTaxa(jsonEntrada.getJsonNumber("ValorTaxa").doubleValue());
		builder.add("result", "+");
		return builder.build();
	}

	@Override
	public JsonObject beanToJson() {
		BeanUtilPDV beanUtil = new BeanUtilPDV();
		JsonObjectBuilder builder = Json.createObjectBuilder();
		// Null strings are replaced through getStringIfNull, so output from an empty instance
		// still satisfies jsonToBean's getString calls.
		builder.add("Nome", beanUtil.getStringIfNull(getNome()));
		builder.add("Telefone", beanUtil.getStringIfNull(getTelefone()));
		builder.add("CEP", beanUtil.getStringIfNull(getCEP()));
		builder.add("Logradouro", beanUtil.getStringIfNull(getLogradouro()));
		builder.add("LogradouroNumero", beanUtil.getStringIfNull(getLogradouroNumero()));
		builder.add("Complemento", beanUtil.getStringIfNull(getComplemento()));
		builder.add("Bairro", beanUtil.getStringIfNull(getBairro()));
		builder.add("Cidade", beanUtil.getStringIfNull(getCidade()));
		builder.add("Estado", beanUtil.getStringIfNull(getEstado()));
		builder.add("Coord_gps", beanUtil.getStringIfNull(getCoord_gps()));
		builder.add("Distancia", getDistancia());
		builder.add("Id_cfg100", getId_cfg100());
		// The fee is written as a JSON number, and jsonToBean reads it back through getJsonNumber.
		builder.add("ValorTaxa", getValorTaxa());
		return builder.build();
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTelefone() {
		return telefone;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public String getCEP() {
		return CEP;
	}

	public void setCEP(String cEP) {
		CEP = cEP;
	}

	public String getLogradouro() {
		return logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getLogradouroNumero() {
		return logradouroNumero;
	}

	public void setLogradouroNumero(String logradouroNumero) {
		this.logradouroNumero = logradouroNumero;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getCoord_gps() {
		return coord_gps;
	}

	public void setCoord_gps(String coord_gps) {
		this.coord_gps = coord_gps;
	}

	public int getDistancia() {
		return distancia;
	}

	public void setDistancia(int distancia) {
		this.distancia = distancia;
	}

	public int getId_cfg100() {
		return id_cfg100;
	}

	public void setId_cfg100(int id_cfg100) {
		this.id_cfg100 = id_cfg100;
	}

	public double getValorTaxa() {
		return valorTaxa;
	}

	public void setValorTaxa(double valorTaxa) {
		this.valorTaxa = valorTaxa;
	}
}
