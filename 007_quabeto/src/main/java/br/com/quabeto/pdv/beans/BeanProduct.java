/*
 * Holds one point-of-sale product line: price, discount, stock, tax, lot and
 * controlled-prescription data, all in mutable fields. jsonToBean fills those fields from a
 * JsonObject and returns a small status object; it does not throw. beanToJson writes them back
 * under the same key names, so the output of one can be fed to the other. Changing the sale
 * quantity through setQtdeSale cancels any pending extra-discount request. For that reason
 * jsonToBean assigns the quantity directly, and decreaseQtdeFromLots, which draws stock from the
 * lots in list order, ends by resyncing the quantity through that setter.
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

/**
 * Both interface methods are implemented here: jsonToBean reports failure inside its returned
 * object, while beanToJson builds and returns the JSON form of the bean.
 */
public class BeanProduct implements I_BeansControllerData {

	/**
	 * Written and read under the JSON key "Id_est120".
	 */
	private int id_est120;
	private String GTIN_EAN;
	/**
	 * Kept separately from GTIN_EAN and serialized under its own key "GTIN_EAN_informed", so the
	 * two values can differ.
	 */
	private String GTIN_EAN_informed;
	private String description;
	private String apresentation;
	private double valueForSaleUnit;
	private double valueMinimumForSaleUnit;
	private double valueSubsidyForSaleUnit;
	/**
	 * The sale quantity is only ever changed through setQtdeSale, except in jsonToBean, which
	 * assigns it directly so that a loaded discount request survives.
	 */
	private int qtdeApres;
	private int qtdeStoke;
	private int qtdeSale;
	private String uniMed;
	private String NCM;
	private String manufacturer;
	private String CEST;
	private int origem;
	private int CST;
	private int id_cfg104;
	/**
	 * The four pending-info flags below use JSON keys that keep the "is" prefix, such as
	 * "isPendenciaInfoLotes", unlike their setters.
	 */
	private boolean isLinkCrossSelling = false;
	private boolean permitNegativStoke = false;
	private boolean isPendenciaInfoSNGPC = false;
	private boolean isPendenciaInfoLotes = false;
	private boolean isPendenciaInfoUsoContinuo = false;
	private boolean isPendenciaInfoDadosBasicosReceita = false;
	private boolean controlar_Lotes;
	private boolean controlar_SNGPC;
	private boolean controlar_DadosBasicosReceita;
	private boolean uso_Continuo;
	/**
	 * Stays 0 until set; beanToJson always writes it under "PercentDiscountApp".
	 */
	private double percentDiscountApp; 			// Desconto em % do aplicativo
	/**
	 * The constructor sets this to -1, so a bean that was never loaded from JSON reports -1 rather
	 * than 0.
	 */
	private double percentDiscountUser;			// Desconto em % do usuario
	private double totalTrib;
	/**
	 * May be null; beanToJson then omits "Array_DesctoUpSelling", and jsonToBean leaves it null
	 * when the key is absent.
	 */
	private JsonArray array_DesctoUpSelling;
	/**
	 * Starts empty and is only appended to, by addLot; getListLots hands out this same list, so
	 * callers' changes show up in lot sums and serialization.
	 */
	private List<BeanProductLot> listLots = new ArrayList<>();
	/**
	 * Neither JSON method reads or writes this field, so it does not survive a round trip; the
	 * same holds for sequenceView and sngpc_Uso_Prolongado.
	 */
	private JsonObject jsonArgsFilterInitial = null;
	
	private int sngpc_Cor_Receita;
	private int sngpc_Dias_Validade_Receita;
	private int sngpc_Tipo_Receita;
	private Date sngpc_Data_Prescricao;
	private String sngpc_Num_Receita;
	/**
	 * Serialized under "Sngpc_Prescritor" only when non-null, and rebuilt by jsonToBean only when
	 * that key is present.
	 */
	private BeanPrescritor sngpc_BeanPrescritor = null;
	private String sngpc_Nome_Paciente;
	private Date sngpc_Nascimento_Paciente;
	private int sngpc_Sexo_Paciente;
	private boolean sngpc_Uso_Prolongado;
	private String sngpc_Compr_Nome;
	private String sngpc_Compr_Docto;
	private String sngpc_Compr_Orgao_Exp;
	private String sngpc_Compr_UF;
	private int uso_Continuo_Qtde_Caixa;
	private int uso_Continuo_Qtde_Diaria;
	private int uso_Continuo_Qtde_Prescrita;
	private Date uso_Continuo_Data_Termino;
	private String uso_Continuo_Telefone;

	// ------------------------------------------------------------------
	//  CAMPOS DESTINADOS AS TRIBUTAÇÕES - IMPOSTOS
	// ------------------------------------------------------------------
	private JsonObject jsonNCM_InfosTributes;
	
	// ------------------------------------------------------------------
	// INFORMAÇÕES PARA PRODUTOS QUE TEM SOLICITAÇÃO DE DESCONTO DISPONIVEL
	// ------------------------------------------------------------------
	private double percentDiscountExtraRequest = -1; // -1 = Não tem disponibilidade de descontos extras; Demais valores informar%
	/**
	 * Together with percentDiscountExtraRequest and status_DiscountExtraRequest, this forms the
	 * "no request" triple of -1, 0 and -1, which setQtdeSale restores.
	 */
	private int id_cfg132_DiscountExtraRequest = 0; 		// ID da tabela de solicitação
	private int status_DiscountExtraRequest = -1; 			// Status da solicitação, -1 nada encontrado
	private int sequenceView = 0; // Sequencia em que este produto foi colocado no Array do PDV

	@Override
	public JsonObject jsonToBean(JsonObject json) {
		
		// Supplies the string-to-date conversion used for the prescription, birth and
		// continuous-use end dates.
		BeanUtilPDV beanUtilPDV = new BeanUtilPDV();
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		
		// Any failure, such as a missing required key or a value of the wrong JSON type, lands in
		// the catch below. Fields assigned before the failing key keep their new values, so the
		// bean can be left partly filled.
		try {
			
			// -------------------------
			// INFOS ESTOQUE ETC
			// ------------------------
			setCEST(json.getString("CEST"));
			setDescription(json.getString("Description"));
			setApresentation(json.getString("Apresentation"));
			setGTIN_EAN(json.getString("GTIN_EAN"));
			setGTIN_EAN_informed(json.getString("GTIN_EAN_informed"));
			setId_cfg104(json.getInt("Id_cfg104"));
			// Read before the quantity. This is safe only because the quantity below is assigned
			// without setQtdeSale, which would reset this id to 0.
			setId_cfg132_DiscountExtraRequest(json.getInt("Id_cfg132_DiscountExtraRequest"));
			setId_est120(json.getInt("Id_est120"));
			setNCM(json.getString("NCM"));
			setOrigem(json.getInt("Origem"));
			setManufacturer(json.getString("Manufacturer"));
			setPermitNegativStoke(json.getBoolean("PermitNegativStoke"));
			setPercentDiscountApp(json.getJsonNumber("PercentDiscountApp").doubleValue()); 
			// Like the id above, this value would be reset to -1 if the quantity were set through
			// setQtdeSale.
			setPercentDiscountExtraRequest(json.getJsonNumber("PercentDiscountExtraRequest").doubleValue());
			setPercentDiscountUser(json.getJsonNumber("PercentDiscountUser").doubleValue()); 
			setValueForSaleUnit(json.getJsonNumber("ValueForSaleUnit").doubleValue());
			setValueMinimumForSaleUnit(json.getJsonNumber("ValueMinimumForSaleUnit").doubleValue());
			setValueSubsidyForSaleUnit(json.getJsonNumber("ValueSubsidyForSaleUnit").doubleValue());

			// -------------------------
			// INFOS PENDENCIAS ETC
			// -------------------------
			setLinkCrossSelling(json.getBoolean("isLinkCrossSelling"));
			// Every boolean here is required: a missing key or a non-boolean value aborts the load
			// with result "-".
			setPendenciaInfoDadosBasicosReceita(json.getBoolean("isPendenciaInfoDadosBasicosReceita"));
			setPendenciaInfoLotes(json.getBoolean("isPendenciaInfoLotes"));
			setPendenciaInfoSNGPC(json.getBoolean("isPendenciaInfoSNGPC"));
			setPendenciaInfoUsoContinuo(json.getBoolean("isPendenciaInfoUsoContinuo"));
			setControlar_DadosBasicosReceita(json.getBoolean("Controlar_DadosBasicosReceita"));
			setControlar_Lotes(json.getBoolean("Controlar_Lotes"));
			setControlar_SNGPC(json.getBoolean("Controlar_SNGPC"));
			setUso_Continuo(json.getBoolean("Uso_Continuo"));
			
			// -------------------------
			// QTDES
			// -------------------------
			setQtdeApres(json.getInt("QtdeApres"));
			// atribui direto para nao revogar o desconto solicitado lido acima
			qtdeSale = json.getInt("QtdeSale");
			setQtdeStoke(json.getInt("QtdeStoke"));

			// -------------------------
			// INFOS SNGPC
			// -------------------------
			setSngpc_Compr_Docto(json.getString("Sngpc_Compr_Docto"));
			setSngpc_Compr_Nome(json.getString("Sngpc_Compr_Nome"));
			setSngpc_Compr_Orgao_Exp(json.getString("Sngpc_Compr_Orgao_Exp"));
			setSngpc_Compr_UF(json.getString("Sngpc_Compr_UF"));
			setSngpc_Cor_Receita(json.getInt("Sngpc_Cor_Receita"));
			setSngpc_Dias_Validade_Receita(json.getInt("Sngpc_Dias_Validade_Receita"));
			setSngpc_Nome_Paciente(json.getString("Sngpc_Nome_Paciente"));
			setSngpc_Num_Receita(json.getString("Sngpc_Num_Receita"));
			setSngpc_Sexo_Paciente(json.getInt("Sngpc_Sexo_Paciente"));
			
			// The birth date is optional: beanToJson omits the key when the date is null, so its
			// absence leaves the field null instead of failing.
			if(json.containsKey("Sngpc_Nascimento_Paciente")) {
				setSngpc_Nascimento_Paciente(beanUtilPDV.formatStrToDate(json.getString("Sngpc_Nascimento_Paciente")));
			}

			// -------------------------
			// TRIBUTAÇÕES
			// -------------------------
			setCST(json.getInt("cst"));
			// Read after the quantity, so the request status is kept whichever way the quantity is
			// assigned.
			setSngpc_Tipo_Receita(json.getInt("Sngpc_Tipo_Receita"));
			setStatus_DiscountExtraRequest(json.getInt("Status_DiscountExtraRequest"));
			
			// ============================================
			// LIMPEZA DE DATA QUANDO NULA SETAR SEM ELAS
			// ============================================
			if(json.getString("Sngpc_Data_Prescricao").length() > 0) {
				setSngpc_Data_Prescricao(beanUtilPDV.formatStrToDate(json.getString("Sngpc_Data_Prescricao")));	
			}
			
			setTotalTrib(json.getJsonNumber("TotalTrib").doubleValue());
			setUniMed(json.getString("UniMed"));
			// getJsonArray and getJsonObject return null for absent keys, so these two fields can
			// end up null without failing the load.
			array_DesctoUpSelling = json.getJsonArray("Array_DesctoUpSelling");
			jsonNCM_InfosTributes = json.getJsonObject("JsonNCM_InfosTributes");

			// -------------------------
			// ADD LOTES DOS PRODUTOS
			// -------------------------
			JsonArray jsonArrayLots = json.getJsonArray("listLots");
			for (int i = 0; i < jsonArrayLots.size(); i++) {
				BeanProductLot b = new BeanProductLot();
				b.jsonToBean(jsonArrayLots.getJsonObject(i));
				addLot(b);
			}

			// -------------------------
			// INFOS PRESCRITOR
			// -------------------------
			if(json.containsKey("Sngpc_Prescritor")) {
				BeanPrescritor b = new BeanPrescritor();
				b.jsonToBean(json.getJsonObject("Sngpc_Prescritor"));
				setSngpc_Prescritor(b);
			}
			
			// ------------------------------
			// ADD INFOS IMPORTANTES DO BEAN 
			// ------------------------------
			if(isUso_Continuo()) {
				setUso_Continuo_Qtde_Caixa(json.getInt("Uso_Continuo_Qtde_Caixa"));
				setUso_Continuo_Qtde_Diaria(json.getInt("Uso_Continuo_Qtde_Diaria"));
				setUso_Continuo_Qtde_Prescrita(json.getInt("Uso_Continuo_Qtde_Prescrita"));
				setUso_Continuo_Telefone(json.getString("Uso_Continuo_Telefone"));
				setUso_Continuo_Data_Termino(beanUtilPDV.formatStrToDate(json.getString("Uso_Continuo_Data_Termino")));
			}
			
			// "+" marks success; on failure the result is "-" and "msg" holds the class name, the
			// method name and the exception message.
			jsonBuilder.add("result", "+");
		
		} catch (Exception e) {
			jsonBuilder.add("result", "-");
			// The exception message is appended directly after ".jsonToBean" with no separator.
			jsonBuilder.add("msg", "Falha em " + this.getClass().getName() + ".jsonToBean" +  e.getMessage());
		}
				
		return jsonBuilder.build();
	}

	@Override
	public JsonObject beanToJson() {
		
		// Provides the null-to-string handling for the optional text fields and the date-to-string
		// conversion, which jsonToBean reverses with formatStrToDate.
		BeanUtilPDV beanUtil = new BeanUtilPDV();
		
		JsonObjectBuilder jsonBuilder 			= Json.createObjectBuilder();
		
		// -------------------------
		// INFOS ESTOQUE ETC
		// ------------------------
		jsonBuilder.add("CEST", getCEST());
		jsonBuilder.add("Description", getDescription());
		jsonBuilder.add("Apresentation", getApresentation());
		jsonBuilder.add("GTIN_EAN", getGTIN_EAN());
		jsonBuilder.add("GTIN_EAN_informed", getGTIN_EAN_informed());
		jsonBuilder.add("Id_cfg104", getId_cfg104());
		jsonBuilder.add("Id_cfg132_DiscountExtraRequest", getId_cfg132_DiscountExtraRequest());
		jsonBuilder.add("Id_est120", getId_est120());
		jsonBuilder.add("NCM", getNCM());
		jsonBuilder.add("Manufacturer", getManufacturer());
		jsonBuilder.add("Origem", getOrigem());
		
		// Percentages are written as plain doubles; a value of -1 in either discount means no
		// discount, as set by the constructor and setQtdeSale.
		jsonBuilder.add("PercentDiscountApp", getPercentDiscountApp());				// Desconto em %
		jsonBuilder.add("PercentDiscountExtraRequest", getPercentDiscountExtraRequest());		// Desconto em %
		jsonBuilder.add("PercentDiscountUser", getPercentDiscountUser());			// Desconto em %
		
		jsonBuilder.add("QtdeApres", getQtdeApres());
		jsonBuilder.add("QtdeSale", getQtdeSale());
		jsonBuilder.add("QtdeStoke", getQtdeStoke());
		
		jsonBuilder.add("PermitNegativStoke", isPermitNegativStoke());
		
		jsonBuilder.add("ValueForSaleUnit", getValueForSaleUnit());
		jsonBuilder.add("ValueMinimumForSaleUnit", getValueMinimumForSaleUnit());
		jsonBuilder.add("ValueSubsidyForSaleUnit", getValueSubsidyForSaleUnit());
		
		// The pending-info keys keep their "is" prefix so that jsonToBean's getBoolean calls find
		// them.
		jsonBuilder.add("isLinkCrossSelling", isLinkCrossSelling);
		jsonBuilder.add("isPendenciaInfoDadosBasicosReceita", isPendenciaInfoDadosBasicosReceita);
		jsonBuilder.add("isPendenciaInfoLotes", isPendenciaInfoLotes);
		jsonBuilder.add("isPendenciaInfoSNGPC", isPendenciaInfoSNGPC);
		jsonBuilder.add("isPendenciaInfoUsoContinuo", isPendenciaInfoUsoContinuo);
		
		// Lower-case "cst" is the key jsonToBean reads back with getInt.
		jsonBuilder.add("cst", getCST());
		
		// -------------------------
		// INFOS SNGPC
		// -------------------------
		jsonBuilder.add("Sngpc_Compr_Docto", beanUtil.getStringIfNull(getSngpc_Compr_Docto()));
		jsonBuilder.add("Sngpc_Compr_Nome", beanUtil.getStringIfNull(getSngpc_Compr_Nome()));
		jsonBuilder.add("Sngpc_Compr_Orgao_Exp", beanUtil.getStringIfNull(getSngpc_Compr_Orgao_Exp()));
		jsonBuilder.add("Sngpc_Compr_UF", beanUtil.getStringIfNull(getSngpc_Compr_UF()));
		jsonBuilder.add("Sngpc_Cor_Receita", getSngpc_Cor_Receita());
		jsonBuilder.add("Sngpc_Dias_Validade_Receita", getSngpc_Dias_Validade_Receita());
		jsonBuilder.add("Sngpc_Nome_Paciente", beanUtil.getStringIfNull(getSngpc_Nome_Paciente()));
		jsonBuilder.add("Sngpc_Num_Receita", beanUtil.getStringIfNull(getSngpc_Num_Receita()));
		jsonBuilder.add("Sngpc_Sexo_Paciente", getSngpc_Sexo_Paciente());
		jsonBuilder.add("Sngpc_Tipo_Receita", getSngpc_Tipo_Receita());
		jsonBuilder.add("Status_DiscountExtraRequest", getStatus_DiscountExtraRequest());
		
		// ============================================
		// LIMPEZA DE DATA QUANDO NULA SETAR SEM ELAS
		// ============================================
		
		if(getSngpc_Data_Prescricao() == null) {
			jsonBuilder.add("Sngpc_Data_Prescricao", "");	
		} else {
			jsonBuilder.add("Sngpc_Data_Prescricao", beanUtil.formatDateToStr(getSngpc_Data_Prescricao()));
		}
		
		if(getSngpc_Nascimento_Paciente() != null) {
			jsonBuilder.add("Sngpc_Nascimento_Paciente", beanUtil.formatDateToStr(getSngpc_Nascimento_Paciente()));
		}
		
		if(getSngpc_Prescritor() != null) {
			jsonBuilder.add("Sngpc_Prescritor", getSngpc_Prescritor().beanToJson());
		}
		
		jsonBuilder.add("TotalTrib", getTotalTrib());
		jsonBuilder.add("UniMed", getUniMed());
		
		// The continuous-use details are written only when the flag is set, since jsonToBean reads
		// them only in that case.
		if(isUso_Continuo()) {
			jsonBuilder.add("Uso_Continuo", isUso_Continuo());
			jsonBuilder.add("Uso_Continuo_Qtde_Caixa", getUso_Continuo_Qtde_Caixa());
			jsonBuilder.add("Uso_Continuo_Qtde_Diaria", getUso_Continuo_Qtde_Diaria());
			jsonBuilder.add("Uso_Continuo_Qtde_Prescrita", getUso_Continuo_Qtde_Prescrita());
			jsonBuilder.add("Uso_Continuo_Telefone", beanUtil.getStringIfNull(getUso_Continuo_Telefone()));
			jsonBuilder.add("Uso_Continuo_Data_Termino", beanUtil.formatDateToStr(getUso_Continuo_Data_Termino()));
		} 
		
		// The up-selling array is left out when null; jsonToBean accepts the key's absence.
		if(getArray_DesctoUpSelling() != null) {
			jsonBuilder.add("Array_DesctoUpSelling", getArray_DesctoUpSelling());
		} 
		
		// ------------------------------------------------------------------
		//  CAMPOS DESTINADOS AS TRIBUTAÇÕES - IMPOSTOS
		// ------------------------------------------------------------------
		jsonBuilder.add("JsonNCM_InfosTributes", getJsonNCM_InfosTributes());
		
		// ADD LOTES DOS PRODUTOS
		JsonArrayBuilder jsonArrayBuilderES = Json.createArrayBuilder();
		for (int i = 0; i < listLots.size(); i++) {
			jsonArrayBuilderES.add(listLots.get(i).beanToJson());
		}
		jsonBuilder.add("listLots", jsonArrayBuilderES.build());
		
		jsonBuilder.add("Controlar_DadosBasicosReceita", isControlar_DadosBasicosReceita());
		jsonBuilder.add("Controlar_Lotes", isControlar_Lotes());
		jsonBuilder.add("Controlar_SNGPC", isControlar_SNGPC());
		// Written unconditionally because jsonToBean reads "Uso_Continuo" with getBoolean whether
		// it is true or false; adding the same name twice keeps the last value, which here is
		// identical.
		jsonBuilder.add("Uso_Continuo", isUso_Continuo());
		
		return jsonBuilder.build();
		
	}

	public int getCST() {
		return CST;
	}

	public void setCST(int cST) {
		CST = cST;
	}

	public String getGTIN_EAN_informed() {
		return GTIN_EAN_informed;
	}

	public void setGTIN_EAN_informed(String gTIN_EAN_informed) {
		GTIN_EAN_informed = gTIN_EAN_informed;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	/**
	 * @return the permitNegativStoke
	 */
	public boolean isPermitNegativStoke() {
		return permitNegativStoke;
	}

	/**
	 * @param permitNegativStoke the permitNegativStoke to set
	 */
	public void setPermitNegativStoke(boolean permitNegativStoke) {
		this.permitNegativStoke = permitNegativStoke;
	}

	public void setJsonArgsFilterInitial(JsonObject jsonArgsFilterInitial) {
		this.jsonArgsFilterInitial = jsonArgsFilterInitial;
	}

	public JsonObject getJsonArgsFilterInitial() {
		return jsonArgsFilterInitial;
	}

	public double getValueSubsidyForSaleUnit() {
		return valueSubsidyForSaleUnit;
	}

	public void setValueSubsidyForSaleUnit(double valueSubsidyForSaleUnit) {
		this.valueSubsidyForSaleUnit = valueSubsidyForSaleUnit;
	}

	/**
	 * @return the isPendenciaInfoDadosBasicosReceita
	 */
	public boolean isPendenciaInfoDadosBasicosReceita() {
		return isPendenciaInfoDadosBasicosReceita;
	}

	/**
	 * @param isPendenciaInfoDadosBasicos the isPendenciaInfoDadosBasicosReceita to set
	 */
	public void setPendenciaInfoDadosBasicosReceita(boolean isPendenciaInfoDadosBasicos) {
		this.isPendenciaInfoDadosBasicosReceita = isPendenciaInfoDadosBasicos;
	}

	public int getUso_Continuo_Qtde_Prescrita() {
		return uso_Continuo_Qtde_Prescrita;
	}

	public void setUso_Continuo_Qtde_Prescrita(int uso_Continuo_Qtde_Prescrita) {
		this.uso_Continuo_Qtde_Prescrita = uso_Continuo_Qtde_Prescrita;
	}

	/**
	 * @return the controlar_DadosBasicosReceita
	 */
	public boolean isControlar_DadosBasicosReceita() {
		return controlar_DadosBasicosReceita;
	}

	/**
	 * @param controlar_DadosBasicosReceita the controlar_DadosBasicosReceita to set
	 */
	public void setControlar_DadosBasicosReceita(boolean controlar_DadosBasicosReceita) {
		this.controlar_DadosBasicosReceita = controlar_DadosBasicosReceita;
	}

	/**
	 * @return the qtdeApres
	 */
	public int getQtdeApres() {
		return qtdeApres;
	}

	/**
	 * @param qtdeApres the qtdeApres to set
	 */
	public void setQtdeApres(int qtdeApres) {
		this.qtdeApres = qtdeApres;
	}

	/**
	 * @return the array_DesctoUpSelling
	 */
	public JsonArray getArray_DesctoUpSelling() {
		return array_DesctoUpSelling;
	}

	/**
	 * @param array_DesctoUpSelling the array_DesctoUpSelling to set
	 */
	public void setArray_DesctoUpSelling(JsonArray array_DesctoUpSelling) {
		this.array_DesctoUpSelling = array_DesctoUpSelling;
	}

	/**
	 * @return the isPendenciaInfoSNGPC
	 */
	public boolean isPendenciaInfoSNGPC() {
		return isPendenciaInfoSNGPC;
	}

	/**
	 * @param isPendenciaInfoSNGPC the isPendenciaInfoSNGPC to set
	 */
	public void setPendenciaInfoSNGPC(boolean isPendenciaInfoSNGPC) {
		this.isPendenciaInfoSNGPC = isPendenciaInfoSNGPC;
	}

	/**
	 * @return the isPendenciaInfoLotes
	 */
	public boolean isPendenciaInfoLotes() {
		return isPendenciaInfoLotes;
	}

	/**
	 * @param isPendenciaInfoLotes the isPendenciaInfoLotes to set
	 */
	public void setPendenciaInfoLotes(boolean isPendenciaInfoLotes) {
		this.isPendenciaInfoLotes = isPendenciaInfoLotes;
	}

	/**
	 * @return the isPendenciaInfoUsoContinuo
	 */
	public boolean isPendenciaInfoUsoContinuo() {
		return isPendenciaInfoUsoContinuo;
	}

	/**
	 * @param isPendenciaInfoUsoContinuo the isPendenciaInfoUsoContinuo to set
	 */
	public void setPendenciaInfoUsoContinuo(boolean isPendenciaInfoUsoContinuo) {
		this.isPendenciaInfoUsoContinuo = isPendenciaInfoUsoContinuo;
	}

	public int getId_cfg104() {
		return id_cfg104;
	}

	public void setId_cfg104(int id_cfg104) {
		this.id_cfg104 = id_cfg104;
	}

	public boolean isLinkCrossSelling() {
		return isLinkCrossSelling;
	}

	public void setLinkCrossSelling(boolean isLinkCrossSelling) {
		this.isLinkCrossSelling = isLinkCrossSelling;
	}

	public String getSngpc_Compr_Nome() {
		return sngpc_Compr_Nome;
	}

	public void setSngpc_Compr_Nome(String sngpc_Compr_Nome) {
		this.sngpc_Compr_Nome = sngpc_Compr_Nome;
	}

	public String getSngpc_Compr_Docto() {
		return sngpc_Compr_Docto;
	}

	public void setSngpc_Compr_Docto(String sngpc_Compr_Docto) {
		this.sngpc_Compr_Docto = sngpc_Compr_Docto;
	}

	public String getSngpc_Compr_Orgao_Exp() {
		return sngpc_Compr_Orgao_Exp;
	}

	public void setSngpc_Compr_Orgao_Exp(String sngpc_Compr_Orgao_Exp) {
		this.sngpc_Compr_Orgao_Exp = sngpc_Compr_Orgao_Exp;
	}

	public String getSngpc_Compr_UF() {
		return sngpc_Compr_UF;
	}

	public void setSngpc_Compr_UF(String sngpc_Compr_UF) {
		this.sngpc_Compr_UF = sngpc_Compr_UF;
	}

	public int getSngpc_Cor_Receita() {
		return sngpc_Cor_Receita;
	}

	public void setSngpc_Cor_Receita(int cor_Receita) {
		this.sngpc_Cor_Receita = cor_Receita;
	}

	public int getSngpc_Dias_Validade_Receita() {
		return sngpc_Dias_Validade_Receita;
	}

	public void setSngpc_Dias_Validade_Receita(int sngpc_Dias_Validade_Receita) {
		this.sngpc_Dias_Validade_Receita = sngpc_Dias_Validade_Receita;
	}

	/**
	 * @return the controlar_SNGPC
	 */
	public boolean isControlar_SNGPC() {
		return controlar_SNGPC;
	}

	/**
	 * @param controlar_SNGPC the controlar_SNGPC to set
	 */
	public void setControlar_SNGPC(boolean controlar_SNGPC) {
		this.controlar_SNGPC = controlar_SNGPC;
	}

	/**
	 * Returns the live list rather than a copy, so removing or editing lots through it changes
	 * what getSumQtdeLots and decreaseQtdeFromLots see.
	 */
	public List<BeanProductLot> getListLots() {
		return listLots;
	}

	/**
	 * Adds each lot's sale quantity after truncating it to int. For example, lots holding 3 and 2
	 * give 5, and an empty list gives 0.
	 */
	public int getSumQtdeLots() {
		int result = 0;
		for (BeanProductLot beanProductLot : getListLots()) {
			result += (int) beanProductLot.getQtde_sale();
		}
		return result;
	}
	
	/**
	 * Returns false without touching any lot when the lots together hold fewer than qtde units.
	 * Otherwise it consumes units greedily in list order.
	 */
	public boolean decreaseQtdeFromLots(int qtde) {
		
		int sumItens = 0;
		
		if(getSumQtdeLots() < qtde) {
			return false;
		}
		
		for (int i = 0; i < getListLots().size(); i++) {
			
			BeanProductLot beanProductLot = getListLots().get(i);
			
			// Lots already at 0 are skipped, and nothing more is taken once enough has been
			// collected.
			if(beanProductLot.getQtde_sale() > 0 && sumItens < qtde) {
				// Takes whatever is still needed, capped by this lot's remaining amount. Example
				// with lots [2, 0, 5] and qtde 4: the first lot gives 2 and drops to 0, the second
				// is skipped, and the third gives min(5, 2) = 2, leaving 3.
				int take = (int) Math.min(beanProductLot.getQtde_sale(), qtde - sumItens);
				beanProductLot.setQtde_sale(beanProductLot.getQtde_sale() - take);
				sumItens += take;
			} 
			
			// For qtde 0 or less this succeeds on the first pass without changing any lot, as long
			// as the list is not empty; with an empty list the loop never runs and the method
			// returns false.
			if(sumItens >= qtde) {
				// no final atualizar a quantidade do produto pela soma dos lotes
				setQtdeSale(getSumQtdeLots());
				return true;	
			}
		}
		return false;
	}

	/**
	 * @return the controlar_Lotes
	 */
	public boolean isControlar_Lotes() {
		return controlar_Lotes;
	}

	/**
	 * @param controlar_Lotes the controlar_Lotes to set
	 */
	public void setControlar_Lotes(boolean controlar_Lotes) {
		this.controlar_Lotes = controlar_Lotes;
	}

	/**
	 * @return the uso_Continuo
	 */
	public boolean isUso_Continuo() {
		return uso_Continuo;
	}

	/**
	 * @param uso_Continuo the uso_Continuo to set
	 */
	public void setUso_Continuo(boolean uso_Continuo) {
		this.uso_Continuo = uso_Continuo;
	}

	/**
	 * @return the uso_Continuo_Qtde_Caixa
	 */
	public int getUso_Continuo_Qtde_Caixa() {
		return uso_Continuo_Qtde_Caixa;
	}

	/**
	 * @param uso_Continuo_Qtde_Caixa the uso_Continuo_Qtde_Caixa to set
	 */
	public void setUso_Continuo_Qtde_Caixa(int uso_Continuo_Qtde_Caixa) {
		this.uso_Continuo_Qtde_Caixa = uso_Continuo_Qtde_Caixa;
	}

	/**
	 * @return the uso_Continuo_Qtde_Diaria
	 */
	public int getUso_Continuo_Qtde_Diaria() {
		return uso_Continuo_Qtde_Diaria;
	}

	/**
	 * @param uso_Continuo_Qtde_Diaria the uso_Continuo_Qtde_Diaria to set
	 */
	public void setUso_Continuo_Qtde_Diaria(int uso_Continuo_Qtde_Diaria) {
		this.uso_Continuo_Qtde_Diaria = uso_Continuo_Qtde_Diaria;
	}

	/**
	 * @return the uso_Continuo_Data_Termino
	 */
	public Date getUso_Continuo_Data_Termino() {
		return uso_Continuo_Data_Termino;
	}

	/**
	 * @param uso_Continuo_Data_Termino the uso_Continuo_Data_Termino to set
	 */
	public void setUso_Continuo_Data_Termino(Date uso_Continuo_Data_Termino) {
		this.uso_Continuo_Data_Termino = uso_Continuo_Data_Termino;
	}

	/**
	 * @return the uso_Continuo_Telefone
	 */
	public String getUso_Continuo_Telefone() {
		return uso_Continuo_Telefone;
	}

	/**
	 * @param uso_Continuo_Telefone the uso_Continuo_Telefone to set
	 */
	public void setUso_Continuo_Telefone(String uso_Continuo_Telefone) {
		this.uso_Continuo_Telefone = uso_Continuo_Telefone;
	}

	public int getSngpc_Tipo_Receita() {
		return sngpc_Tipo_Receita;
	}

	public void setSngpc_Tipo_Receita(int sngpc_Tipo_Receita) {
		this.sngpc_Tipo_Receita = sngpc_Tipo_Receita;
	}

	public Date getSngpc_Data_Prescricao() {
		return sngpc_Data_Prescricao;
	}

	public void setSngpc_Data_Prescricao(Date sngpc_Data_Prescricao) {
		this.sngpc_Data_Prescricao = sngpc_Data_Prescricao;
	}

	public String getSngpc_Num_Receita() {
		return sngpc_Num_Receita;
	}

	public void setSngpc_Num_Receita(String sngpc_Num_Receita) {
		this.sngpc_Num_Receita = sngpc_Num_Receita;
	}

	public BeanPrescritor getSngpc_Prescritor() {
		return sngpc_BeanPrescritor;
	}

	public void setSngpc_Prescritor(BeanPrescritor sngpc_Prescritor) {
		this.sngpc_BeanPrescritor = sngpc_Prescritor;
	}

	public String getSngpc_Nome_Paciente() {
		return sngpc_Nome_Paciente;
	}

	public void setSngpc_Nome_Paciente(String sngpc_Nome_Paciente) {
		this.sngpc_Nome_Paciente = sngpc_Nome_Paciente;
	}

	public Date getSngpc_Nascimento_Paciente() {
		return sngpc_Nascimento_Paciente;
	}

	public void setSngpc_Nascimento_Paciente(Date sngpc_Nascimento_Paciente) {
		this.sngpc_Nascimento_Paciente = sngpc_Nascimento_Paciente;
	}

	public int getSngpc_Sexo_Paciente() {
		return sngpc_Sexo_Paciente;
	}

	public void setSngpc_Sexo_Paciente(int sngpc_Sexo_Paciente) {
		this.sngpc_Sexo_Paciente = sngpc_Sexo_Paciente;
	}

	public boolean isSngpc_Uso_Prolongado() {
		return sngpc_Uso_Prolongado;
	}

	public void setSngpc_Uso_Prolongado(boolean sngpc_Uso_Prolongado) {
		this.sngpc_Uso_Prolongado = sngpc_Uso_Prolongado;
	}

	public int getId_cfg132_DiscountExtraRequest() {
		return id_cfg132_DiscountExtraRequest;
	}

	public void setId_cfg132_DiscountExtraRequest(int id_cfg132_DiscountExtraRequest) {
		this.id_cfg132_DiscountExtraRequest = id_cfg132_DiscountExtraRequest;
	}

	public int getStatus_DiscountExtraRequest() {
		return status_DiscountExtraRequest;
	}

	public void setStatus_DiscountExtraRequest(int status_DiscountExtraRequest) {
		this.status_DiscountExtraRequest = status_DiscountExtraRequest;
	}

	public double getPercentDiscountExtraRequest() {
		return percentDiscountExtraRequest;
	}

	public void setPercentDiscountExtraRequest(double percentDiscountExtraRequest) {
		this.percentDiscountExtraRequest = percentDiscountExtraRequest;
	}

	public double getValueForSaleUnit() {
		return valueForSaleUnit;
	}

	/**
	 * Of these assignments only percentDiscountUser = -1 differs from Java's field defaults; the
	 * rest restate false, null and 0 explicitly.
	 */
	public BeanProduct() {
		setPercentDiscountUser(-1);
		setControlar_Lotes(false);
		setUso_Continuo(false);
		setControlar_SNGPC(false);
		setControlar_DadosBasicosReceita(false);
		setUso_Continuo_Data_Termino(null);
		setSngpc_Data_Prescricao(null);
		setSngpc_Nascimento_Paciente(null);
		setSngpc_Cor_Receita(0);
		setSngpc_Dias_Validade_Receita(0);
		setArray_DesctoUpSelling(null);
	}
	
	public void setValueForSaleUnit(double value) {
		valueForSaleUnit = value;
	}
	
	public double getValueMinimumForSaleUnit() {
		return valueMinimumForSaleUnit;
	}
	
	public void setValueMinimumForSaleUnit(double value) {
		valueMinimumForSaleUnit = value;
	}
	
	public double getPercentDiscountUser() {
		return percentDiscountUser;
	}
	
	public void setPercentDiscountUser(double i) {
		percentDiscountUser = i;
	}
	
	public double getPercentDiscountApp() {
		return percentDiscountApp;
	}
	
	public void setPercentDiscountApp(double i) {
		percentDiscountApp = i;
	}
	
	/**
	 * No check for duplicates or null is made, and jsonToBean uses this method for every decoded
	 * lot.
	 */
	public void addLot(BeanProductLot beanProductLot) {
		listLots.add(beanProductLot);
	}
	
	public double getTotalTrib() {
		return totalTrib;
	}
	
	public void setTotalTrib(double valor) {
		totalTrib = valor;
	}
	
	public int getOrigem() {
		return origem;
	}
	
	public void setOrigem(int valor) {
		origem = valor;
	}

	public JsonObject getJsonNCM_InfosTributes() {
		return jsonNCM_InfosTributes;
	}

	public void setJsonNCM_InfosTributes(JsonObject jsonNCM_InfosTributes) {
		this.jsonNCM_InfosTributes = jsonNCM_InfosTributes;
	}

	public String getGTIN_EAN() {
		return GTIN_EAN;
	}
	
	public void setGTIN_EAN(String valor) {
		GTIN_EAN = valor;
	}

	public String getUniMed() {
		return uniMed;
	}
	
	public void setUniMed(String valor) {
		uniMed = valor;
	}
	
	public String getNCM() {
		return NCM;
	}
	
	public void setNCM(String valor) {
		NCM = valor;
	}
	
	public String getCEST() {
		return CEST;
	}
	
	public void setCEST(String cEST) {
		CEST = cEST;
	}
	
	public int getSequenceView() {
		return sequenceView;
	}

	public void setSequenceView(int sequenceView) {
		this.sequenceView = sequenceView;
	}

	public int getQtdeSale() {
		return qtdeSale;
	}

	/**
	 * Runs even when the new quantity equals the current one, so any call to it cancels a pending
	 * request.
	 */
	public void setQtdeSale(int qtdeSale) {
		
		/*
		 * 	 REVOGA SELECAO DE DESCONTO SOLICITADO 	
		 *   -------------------------------------	
		 *   Sempre que houver alteração da quantidade 
		 *   do produto, o desconto solicitado sera cancelado.
		 * 
		 * **/
		
		setPercentDiscountExtraRequest(-1);
		setStatus_DiscountExtraRequest(-1);
		setId_cfg132_DiscountExtraRequest(0);
		
		this.qtdeSale = qtdeSale;
		
	}

	public int getId_est120() {
		return id_est120;
	}

	public void setId_est120(int id_est120) {
		this.id_est120 = id_est120;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApresentation() {
		return apresentation;
	}

	public void setApresentation(String apresentation) {
		this.apresentation = apresentation;
	}

	public int getQtdeStoke() {
		return qtdeStoke;
	}

	/**
	 * The stock is stored as given; neither this setter nor decreaseQtdeFromLots checks it against
	 * qtdeSale or permitNegativStoke.
	 */
	public void setQtdeStoke(int qtdeStoke) {
		this.qtdeStoke = qtdeStoke;
	}


}
