/*
 * Holds a customer record with its agreements and dependents, and converts it to and from JSON
 * with capitalized keys. jsonToBean fills the scalar fields and rebuilds both lists by passing
 * each array element to a new child bean's jsonToBean. It then restores the two selections from
 * their list positions. beanToJson writes the reverse: it passes string fields through
 * BeanUtilPDV.getStringIfNull, omits Nascimento when unset, and turns each selection back into its
 * index.
 */
package br.com.quabeto.pdv.beans;

import br.com.quabeto.pdv.interfaces.I_BeansControllerData;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanCustomer implements I_BeansControllerData {

	private int id_car110;
	private String name_Customer;
	private String e_mail;
	private String fone;
	private String phone_Number;
	private String CPF;
	private String documento_Orgao;
	private String documento_NR;
	private String documento_UF;
	private String CEP;
	private String num_endereco;
	private String compl_endereco;
	private int sexo;
	private int situacao;
	private int situacao_fin;
	private Date nascimento;
	/**
	 * The lists are created once and only ever appended to. Loading twice into the same instance
	 * therefore doubles their entries and shifts what the saved indexes point to.
	 */
	private List<BeanCustomerAccord> listAccords = new ArrayList<>();
	private List<BeanCustomerDependents> listDependents = new ArrayList<>();
	/**
	 * The selection is saved only if it is an element of listAccords. A null or foreign object is
	 * written as -1 and loads back as null.
	 */
	private BeanCustomerAccord selectedAccord = null;
	/**
	 * This follows the same rule as selectedAccord, applied to listDependents.
	 */
	private BeanCustomerDependents selectedDependent = null;

	@Override
	public JsonObject jsonToBean(JsonObject json) {
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		// Any missing key, wrong type or bad index ends in the catch and returns "-" with msg.
		// Fields set before the failure keep their new values.
		try {
			BeanUtilPDV beanUtilPDV = new BeanUtilPDV();
			JsonArray array = null;

			setId_car110(json.getInt("Id_car110"));
			setName_Customer(json.getString("Name_Customer"));
			setE_mail(json.getString("E_mail"));
			setFone(json.getString("Fone"));
			setPhone_Number(json.getString("Phone_Number"));
			setCPF(json.getString("CPF"));
			setDocumento_Orgao(json.getString("Documento_Orgao"));
			setDocumento_NR(json.getString("Documento_NR"));
			setDocumento_UF(json.getString("Documento_UF"));
			setCEP(json.getString("CEP"));
			setNum_endereco(json.getString("Num_endereco"));
			setCompl_endereco(json.getString("Compl_endereco"));
			setSexo(json.getInt("Sexo"));
			setSituacao(json.getInt("Situacao"));
			setSituacao_fin(json.getInt("Situacao_fin"));
			// Nascimento is optional. When it is absent, the previous date is kept rather than
			// cleared.
			if (json.containsKey("Nascimento")) {
				setNascimento(beanUtilPDV.formatStrToDate(json.getString("Nascimento")));
			}

			// getJsonArray returns null for a missing key, so a record without listAccords or
			// listDependents fails in the loop and returns "-".
			array = json.getJsonArray("listAccords");
			for (int i = 0; i < array.size(); i++) {
				BeanCustomerAccord accord = new BeanCustomerAccord();
				// The child's result object is not checked. An accord that throws aborts the whole
				// load, while a dependent that reports "-" is still added with whatever it managed
				// to read.
				accord.jsonToBean(array.getJsonObject(i));
				addAccord(accord);
			}
			array = json.getJsonArray("listDependents");
			for (int i = 0; i < array.size(); i++) {
				BeanCustomerDependents dependents = new BeanCustomerDependents();
				dependents.jsonToBean(array.getJsonObject(i));
				addDependents(dependents);
			}

			// a seleção é guardada pela posição na lista, para continuar sendo um item dos ComboBox
			int idxAccord = json.getInt("SelectedAccord");
			// Example: SelectedAccord 1 selects the second accord, and -1 gives null. An index
			// past the end throws, and the load returns "-".
			setSelectedAccord(idxAccord >= 0 ? listAccords.get(idxAccord) : null);
			int idxDependent = json.getInt("SelectedDependent");
			setSelectedDependent(idxDependent >= 0 ? listDependents.get(idxDependent) : null);

			jsonBuilder.add("result", "+");
		} catch (Exception e) {
			jsonBuilder.add("result", "-");
			jsonBuilder.add("msg", "Falha em " + this.getClass().getName() + ".jsonToBean" + e.getMessage());
		}
		return jsonBuilder.build();
	}

	@Override
	public JsonObject beanToJson() {
		BeanUtilPDV beanUtil = new BeanUtilPDV();
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

		// Null strings go through getStringIfNull, so every key except Nascimento is always
		// present for jsonToBean.
		jsonBuilder.add("Id_car110", getId_car110());
		jsonBuilder.add("Name_Customer", beanUtil.getStringIfNull(getName_Customer()));
		jsonBuilder.add("E_mail", beanUtil.getStringIfNull(getE_mail()));
		jsonBuilder.add("Fone", beanUtil.getStringIfNull(getFone()));
		jsonBuilder.add("Phone_Number", beanUtil.getStringIfNull(getPhone_Number()));
		jsonBuilder.add("CPF", beanUtil.getStringIfNull(getCPF()));
		jsonBuilder.add("Documento_Orgao", beanUtil.getStringIfNull(getDocumento_Orgao()));
		jsonBuilder.add("Documento_NR", beanUtil.getStringIfNull(getDocumento_NR()));
		jsonBuilder.add("Documento_UF", beanUtil.getStringIfNull(getDocumento_UF()));
		jsonBuilder.add("CEP", beanUtil.getStringIfNull(getCEP()));
		jsonBuilder.add("Num_endereco", beanUtil.getStringIfNull(getNum_endereco()));
		jsonBuilder.add("Compl_endereco", beanUtil.getStringIfNull(getCompl_endereco()));
		jsonBuilder.add("Sexo", getSexo());
		jsonBuilder.add("Situacao", getSituacao());
		jsonBuilder.add("Situacao_fin", getSituacao_fin());
		if (getNascimento() != null) {
			jsonBuilder.add("Nascimento", beanUtil.formatDateToStr(getNascimento()));
		}

		JsonArrayBuilder arrayAccords = Json.createArrayBuilder();
		for (int i = 0; i < listAccords.size(); i++) {
			arrayAccords.add(listAccords.get(i).beanToJson());
		}
		jsonBuilder.add("listAccords", arrayAccords.build());

		JsonArrayBuilder arrayDependents = Json.createArrayBuilder();
		for (int i = 0; i < listDependents.size(); i++) {
			arrayDependents.add(listDependents.get(i).beanToJson());
		}
		jsonBuilder.add("listDependents", arrayDependents.build());

		// indexOf compares with equals. The beans shown do not override it, so only the very
		// objects held in the lists are found.
		jsonBuilder.add("SelectedAccord", listAccords.indexOf(getSelectedAccord()));
		jsonBuilder.add("SelectedDependent", listDependents.indexOf(getSelectedDependent()));

		return jsonBuilder.build();
	}

	public void addAccord(BeanCustomerAccord accord) {
		this.listAccords.add(accord);
	}

	/**
	 * Returns the live list, so changes made through it change both what is serialized and what
	 * the saved indexes refer to.
	 */
	public List<BeanCustomerAccord> getListAccords() {
		return listAccords;
	}

	public void addDependents(BeanCustomerDependents dependents) {
		this.listDependents.add(dependents);
	}

	public List<BeanCustomerDependents> getListDependents() {
		return listDependents;
	}

	public BeanCustomerAccord getSelectedAccord() {
		return selectedAccord;
	}

	public void setSelectedAccord(BeanCustomerAccord selectedAccord) {
		this.selectedAccord = selectedAccord;
	}

	public BeanCustomerDependents getSelectedDependent() {
		return selectedDependent;
	}

	public void setSelectedDependent(BeanCustomerDependents selectedDependent) {
		this.selectedDependent = selectedDependent;
	}

	public int getId_car110() {
		return id_car110;
	}

	public void setId_car110(int id_car110) {
		this.id_car110 = id_car110;
	}

	public String getName_Customer() {
		return name_Customer;
	}

	public void setName_Customer(String name_Customer) {
		this.name_Customer = name_Customer;
	}

	public String getE_mail() {
		return e_mail;
	}

	public void setE_mail(String e_mail) {
		this.e_mail = e_mail;
	}

	public String getFone() {
		return fone;
	}

	public void setFone(String fone) {
		this.fone = fone;
	}

	public String getPhone_Number() {
		return phone_Number;
	}

	public void setPhone_Number(String phone_Number) {
		this.phone_Number = phone_Number;
	}

	public String getCPF() {
		return CPF;
	}

	public void setCPF(String cPF) {
		CPF = cPF;
	}

	public String getDocumento_Orgao() {
		return documento_Orgao;
	}

	public void setDocumento_Orgao(String documento_Orgao) {
		this.documento_Orgao = documento_Orgao;
	}

	public String getDocumento_NR() {
		return documento_NR;
	}

	public void setDocumento_NR(String documento_NR) {
		this.documento_NR = documento_NR;
	}

	public String getDocumento_UF() {
		return documento_UF;
	}

	public void setDocumento_UF(String documento_UF) {
		this.documento_UF = documento_UF;
	}

	public String getCEP() {
		return CEP;
	}

	public void setCEP(String cEP) {
		CEP = cEP;
	}

	public String getNum_endereco() {
		return num_endereco;
	}

	public void setNum_endereco(String num_endereco) {
		this.num_endereco = num_endereco;
	}

	public String getCompl_endereco() {
		return compl_endereco;
	}

	public void setCompl_endereco(String compl_endereco) {
		this.compl_endereco = compl_endereco;
	}

	public int getSexo() {
		return sexo;
	}

	public void setSexo(int sexo) {
		this.sexo = sexo;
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

	public Date getNascimento() {
		return nascimento;
	}

	public void setNascimento(Date nascimento) {
		this.nascimento = nascimento;
	}
}
