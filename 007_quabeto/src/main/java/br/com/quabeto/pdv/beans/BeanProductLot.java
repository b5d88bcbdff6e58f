/*
 * Carries a lot record (id_est124, lote, the validade and fabricacao dates, qtde_lote and
 * qtde_sale) and converts it to and from a javax.json object, turning the dates into strings and
 * back through BeanUtilPDV. jsonToBean reports failure in its result object instead of throwing,
 * while beanToJson lets errors reach the caller. toString builds a one-line label, adding
 * qtde_sale only when it is positive.
 */
package br.com.quabeto.pdv.beans;

import br.com.quabeto.pdv.interfaces.I_BeansControllerData;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanProductLot implements I_BeansControllerData {

	private String id_est124;
	private String lote;
	private Date validade;
	private Date fabricacao;
	private double qtde_lote;
	private double qtde_sale;
	

	public Date getFabricacao() {
		return fabricacao;
	}

	public void setFabricacao(Date fabricacao) {
		this.fabricacao = fabricacao;
	}

	/**
	 * Any exception while reading, such as a missing key or a date string BeanUtilPDV cannot
	 * convert, becomes {"result":"-","msg":...}, the message joining the class name, ".jsonToBean"
	 * and the exception message with no space. Fields set before the failing key keep their new
	 * values.
	 */
	public JsonObject jsonToBean(JsonObject jsonEntrada) {
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		try{
			BeanUtilPDV  p=new BeanUtilPDV();
			
			setId_est124(jsonEntrada.getString("id_est124"));
			setLote(jsonEntrada.getString("lote"));
			setValidade(p.formatStrToDate(jsonEntrada.getString("validade")));
			setFabricacao(p.formatStrToDate(jsonEntrada.getString("fabricacao")));
			// getJsonNumber accepts integer and decimal JSON numbers alike, so 5 and 5.0 both
			// become 5.0.
			setQtde_lote(jsonEntrada.getJsonNumber("qtde_lote").doubleValue());
			setQtde_sale(jsonEntrada.getJsonNumber("qtde_sale").doubleValue());
			builder.add("result", "+");
			
		}catch(Exception e){
			builder.add("result", "-");
			builder.add("msg","Falha em " + this.getClass().getName() + ".jsonToBean" + e.getMessage());
			
		}
		
		return builder.build();
		
	}

	/**
	 * No catch here: a null id_est124 or lote makes JsonObjectBuilder.add throw
	 * NullPointerException to the caller.
	 */
	public JsonObject beanToJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		BeanUtilPDV p=new BeanUtilPDV();
	
		builder.add("id_est124", getId_est124());
		builder.add("lote",getLote());
		builder.add("validade", p.formatDateToStr(getValidade()));
		builder.add("fabricacao", p.formatDateToStr(getFabricacao()));
		builder.add("qtde_lote",getQtde_lote());
		builder.add("qtde_sale",getQtde_sale());
		return builder.build();
	}

	public String toString() {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");

		// qtde_sale is shown only when positive and is cut to an int, so 2.7 prints as 2; the lot
		// code is left-padded to 20 characters, and longer codes are not shortened.
		if (this.qtde_sale > 0) {
			return "L: " + String.format("%1$20s", getLote().replace(' ', ' '))
					+ " Val: " + fmt.format(this.getValidade()) + 
					" Qtd j\u00e1 Adicionada: "+Integer.toString((int)this.qtde_sale);
		} else {
			return "L: " + String.format("%1$20s", getLote().replace(' ', ' '))
					+ " Val: " + fmt.format(this.getValidade());
		}

	}

	public String getLote() {
		return lote;
	}

	public void setLote(String lote) {
		this.lote = lote;
	}

	public double getQtde_sale() {
		return qtde_sale;
	}

	public void setQtde_sale(double qtde_sale) {
		this.qtde_sale = qtde_sale;
	}

	public String getId_est124() {
		return id_est124;
	}

	public void setId_est124(String id_est124) {
		this.id_est124 = id_est124;
	}

	public Date getValidade() {
		return validade;
	}

	public void setValidade(Date validade) {
		this.validade = validade;
	}

	public double getQtde_lote() {
		return qtde_lote;
	}

	public void setQtde_lote(double qtde_lote) {
		this.qtde_lote = qtde_lote;
	}
}
