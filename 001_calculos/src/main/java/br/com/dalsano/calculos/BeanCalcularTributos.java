/*
 * Builds the tax group (Imposto) for one invoice line from two JSON objects: the tax settings for
 * the item's NCM and the product's description and origin. getImposto checks the required keys and
 * that quantity and price are positive, and applies the discount to get a net line total. It then
 * picks the ICMS, PIS and COFINS subgroups by their CST codes and fills them with rates and
 * computed values as two-decimal strings. Percentage amounts come from caluleValueFromPercentual,
 * per-unit amounts from caluleValueFromUnitAmount, and base reductions from processValuesICMS.
 * Most computed values are also added to hashSumValuesNFe, which keeps growing across calls on the
 * same instance and is read with getSumNFe; getValorTotalTrib returns the last item's approximate
 * total tax.
 */
package br.com.dalsano.calculos;

import br.com.applive.nfe.schema.enviNFe.ObjectFactory;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.PIS;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.PIS.PISNT;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.json.JsonObject;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Keeps state between calls: the running-sum map is never cleared by this class, so one instance
 * adds up every item it processes. Using a new instance per invoice keeps the totals apart.
 */
public class BeanCalcularTributos {

/**
 * Running totals keyed by tag-like names such as "VBC", "VICMS", "VICMSST", "VFCP", "VPIS",
 * "VCOFINS" and "vTotTrib". Each value is the sum of the cent-rounded amounts added by
 * addValueToSumNFCe.
 */
private Map<String,Double> hashSumValuesNFe = new HashMap<String,Double>();

	/**
	 * Applies a base reduction and a rate to dBase and returns a map with the keys aliq, aliq_red,
	 * base, valor_icms and valor_icms_deson. Example: rate 18, reduction 10, base 200 gives
	 * reduction 20.00, base 180.00, valor_icms 32.40, full tax 36.00 and valor_icms_deson 3.60.
	 * With a reduction of 0 the base is dBase unchanged and valor_icms_deson is 0.
	 */
	private Map<String,Double> processValuesICMS(double dAliq, double dAliqRed, double dBase) {
		Map<String,Double> hashResult = new HashMap<String,Double>();
		hashResult.put("aliq",dAliq);
		hashResult.put("aliq_red",dAliqRed);

		double bd_trash = caluleValueFromPercentual(dAliqRed,dBase);

		bd_trash = caluleValueFromPercentual(dAliqRed,dBase);
		// The reduction amount is already rounded to cents before it is subtracted, so the reduced
		// base always has at most two decimals when dBase does.
		double dBCReduzida = dBase-bd_trash;
		hashResult.put("base",dBCReduzida);
		double bd_valor_icms = caluleValueFromPercentual(dAliq,dBCReduzida);
		hashResult.put("valor_icms",bd_valor_icms);

		// The relief amount is the tax on the unreduced base minus the tax on the reduced base.
		// Each is rounded separately, so the difference is a whole number of cents.
		double dValorICMSFull = caluleValueFromPercentual(dAliq,dBase);
		hashResult.put("valor_icms_deson",(dValorICMSFull-bd_valor_icms));

		return hashResult;
    }

	/**
	 * Returns a message naming the first key in aFieldsValidate that jsonFields lacks, or "" when
	 * all are present. It only checks that a key exists, not its type or value. An empty key array
	 * always yields "".
	 */
	private String validateFieldsJson(String [] aFieldsValidate, JsonObject jsonFields,String aMethod) {

	  for (int i = 0; i<aFieldsValidate.length; i++) {
	      if (!jsonFields.containsKey(aFieldsValidate[i])) {
	        return "O campo json " + aFieldsValidate[i] + " inexistente no argumento de registros - método: " + aMethod;
	      }
	  }

	  return "";
	}

	/**
	 * Approximate total tax for the current item, reset at the start of every getImposto call and
	 * exposed by getValorTotalTrib.
	 */
	private double dValorTotTribIBPT = 0;
	private static final String C_VERSAO = "1.0.2 - 01/05/2022";

	/**
	 * Computes the whole tax group for one line. Values in jsonNCM_InfosTributes are read with
	 * getString and then parsed, so they must be JSON strings holding numbers. mod_bc, mod_bc_st
	 * and origem are read with getInt, so they must be JSON numbers; javax.json throws
	 * ClassCastException on the wrong kind. dPercDescto is a percentage, where 0 means no
	 * discount. Any key missing, non-positive quantity or price, or unsupported CST ends in an
	 * Exception, and no group is returned.
	 */
	public Imposto getImposto(JsonObject jsonNCM_InfosTributes, JsonObject jsonInfoProduto,
							  double dPercDescto, double dQtdeForSale, double dValueForSale, boolean isNFCE) throws Exception {
		Imposto imposto = new Imposto();

		// Every key the CST branches may read is checked up front. A missing key then fails with a
		// message naming it, instead of the NullPointerException that getString throws later for
		// an absent key.
		String sRes = validateFieldsJson(
				new String[]{"id_est101","id_est100","id_cfg112","uf","c_benef","p_trib","mod_bc","mod_bc_st",
						"ind_ibpt","icms_cst","icms_aliq","icms_aliq_red","icms_aliq_st","icms_valor_pauta",
						"icms_mva","icms_aliq_red_st","icms_fcp","icms_perc_credito",
						"pis_cst","pis_aliq","cofins_cst","cofins_aliq","ipi_cst","ipi_cod_enq","ipi_aliq"},
				jsonNCM_InfosTributes,"BeanCalcularTributos.getImposto");
		if (!sRes.equalsIgnoreCase("")) {
			throw new Exception("Falha em jsonNCM_InfosTributes " + sRes);
		}

		sRes = validateFieldsJson(
				new String[]{"descricao","origem"},
				jsonInfoProduto, "BeanCalcularTributos.getImposto");
		if (!sRes.equalsIgnoreCase("")) {
			throw new Exception("Falha em jsonInfoProduto " + sRes);
		}

		// Quantity and unit price must both be above zero before any amount is derived from them;
		// zero or negative input stops the call here.
		if (dQtdeForSale <= 0) {
			throw new Exception("Falha em BeanCalcularTributos.getImposto - A variável dQtdeForSale está igual ou menor que zero");
		}

		if (dValueForSale <= 0) {
			throw new Exception("Falha em BeanCalcularTributos.getImposto - A variável dValueForSale está igual ou menor que zero");
		}

		System.out.println("RECEBI EM GetImposto - VERSAO " + C_VERSAO + " jsonNCM_InfosTributes: " + jsonNCM_InfosTributes.toString() +
			" jsonInfoProduto: " + jsonInfoProduto.toString() + " Qtde: " + dQtdeForSale);

		// Forces '.' as the decimal separator whatever the default locale, so the string can be
		// parsed back by BigDecimal. RoundingMode.DOWN makes this formatter truncate, and it is
		// used only for the discount.
		DecimalFormatSymbols formatSymbolsD = new DecimalFormatSymbols(Locale.getDefault());
		formatSymbolsD.setDecimalSeparator('.');
		DecimalFormat dfTwoDecimalOnly = new DecimalFormat ( "0.00", formatSymbolsD );
		dfTwoDecimalOnly.setRoundingMode(RoundingMode.DOWN);

		double f_valor_total_item = dValueForSale*dQtdeForSale;
		BigDecimal bd_valor_desc=null;
		// The discount is truncated to cents, not rounded: the later HALF_UP setScale acts on a
		// string that already has two decimals. Example: total 33.33 at 1.5% gives 0.49995,
		// formatted as "0.49", so 0.49 is subtracted. At price 10.00, quantity 3 and 5%, the
		// discount is 1.50 and the net total is 28.50.
		bd_valor_desc = new BigDecimal(dfTwoDecimalOnly.format(f_valor_total_item*dPercDescto/100)).setScale(2, RoundingMode.HALF_UP);
		// From here f_valor_total_item is the discounted line total. Every percentage-based tax
		// below is computed on it; per-unit PIS and COFINS use the quantity instead.
		f_valor_total_item = f_valor_total_item-bd_valor_desc.doubleValue();

		System.out.println("VALOR ITEM TRIBUTO: " + f_valor_total_item);
		System.out.println("VALOR DESCONTO TRIBUTO: " + bd_valor_desc.doubleValue());
		System.out.println("PERC DESCONTO TRIBUTO: " + dPercDescto);

		ICMS icms = new ICMS();
		double dValorTrash=0;

		// Reset so that getValorTotalTrib reports only this item even when the instance is reused.
		dValorTotTribIBPT = 0;

		// ind_ibpt is a percentage of the net total. A value of zero or below leaves the total at
		// 0. Example: 28.50 at 31.45 gives 8.96325, rounded to 8.96.
		if (Double.parseDouble(jsonNCM_InfosTributes.getString("ind_ibpt")) > 0){
			dValorTotTribIBPT =
					caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("ind_ibpt")),
					f_valor_total_item);
		}

		System.out.println("IBPT: " + dValorTotTribIBPT);

		// Starts as null on every call. Branches that never call processValuesICMS leave it null,
		// and the CSOSN 500 branch relies on that to skip its FCP block.
		Map<String,Double> hashTrib = null;

		// The code is parsed as an int, so "00" and "0" both reach case 0, while the original
		// string is written unchanged into the CST or CSOSN field. A non-numeric code throws
		// NumberFormatException here.
		switch (Integer.parseInt(jsonNCM_InfosTributes.getString("icms_cst"))) {
		 case 60:
			 // Retention fields are all filled with the literal "0.00". Only the retained FCP
			 // value is computed, on the net total, and only when icms_fcp is above zero.
			 ICMS.ICMS60 icms60 = new ICMS.ICMS60();
			 icms60.setCST(jsonNCM_InfosTributes.getString("icms_cst"));
			 icms60.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			 icms60.setVBCSTRet("0.00");
			 icms60.setVBCFCPSTRet("0.00");
			 icms60.setPICMSEfet("0.00");
			 icms60.setPRedBCEfet("0.00");
			 icms60.setPST("0.00");
			 icms60.setVICMSEfet("0.00");
			 icms60.setVICMSSubstituto("0.00");
			 icms60.setVICMSSTRet("0.00");
			 icms60.setPICMSEfet("0.00");
			 icms60.setVBCEfet("0.00");

			 if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
				 icms60.setPFCPSTRet(jsonNCM_InfosTributes.getString("icms_fcp"));
				 dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),f_valor_total_item);
				 icms60.setVFCPSTRet(formatDoubleToString2Decimal(dValorTrash));
				 addValueToSumNFCe("VFCPSTRet",dValorTrash);
			 }

			 icms.setICMS60(icms60);

			 break;
		 case 30:
			 // CST 30 and CST 10 are the only codes refused when isNFCE is true. Every other
			 // supported code is handled the same way for both document kinds.
			 if (isNFCE) {
				 throw new Exception("O produto " + jsonInfoProduto.getString("descricao") +
						 " está configurado via NCM para CST " + jsonNCM_InfosTributes.getString("icms_cst") +
						 ". NFC-e não aceita tal CST");
			 }
			 ICMS.ICMS30 icms30 = new ICMS.ICMS30();

			 icms30.setCST(jsonNCM_InfosTributes.getString("icms_cst"));
			 icms30.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
			 icms30.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			 icms30.setPICMSST(jsonNCM_InfosTributes.getString("icms_aliq_st"));
			 icms30.setPMVAST(jsonNCM_InfosTributes.getString("icms_mva"));
			 icms30.setPRedBCST(jsonNCM_InfosTributes.getString("icms_aliq_red_st"));

			 // The ST base is the net total reduced by icms_aliq_red_st, and the ST value uses
			 // icms_aliq_st. icms_mva is only copied into the group and does not change the base
			 // in this branch. Example: net 100, no reduction, ST rate 18 gives base 100.00 and
			 // VICMSST 18.00.
			 hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_st")),
					 Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red_st")),
					 f_valor_total_item);
			 icms30.setVBCST(formatDoubleToString2Decimal(hashTrib.get("base")));
			 addValueToSumNFCe("VBCST",hashTrib.get("base"));

			 icms30.setVICMSST(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
			 addValueToSumNFCe("VICMSST",hashTrib.get("valor_icms"));

			 // FCP-ST is computed on the reduced ST base from hashTrib, not on the net total.
			 if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
				 icms30.setPFCPST(jsonNCM_InfosTributes.getString("icms_fcp"));
				 icms30.setVBCFCPST(formatDoubleToString2Decimal(hashTrib.get("base")));
				 dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),
						 hashTrib.get("base"));
				 icms30.setVFCPST(formatDoubleToString2Decimal(dValorTrash));
				 addValueToSumNFCe("VFCPST",dValorTrash);
			 }

			 icms.setICMS30(icms30);

			break;
		 case 0:
			ICMS.ICMS00 i00 = new ICMS.ICMS00();
			i00.setCST(jsonNCM_InfosTributes.getString("icms_cst"));
			i00.setModBC(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc")));
			i00.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			// FCP here uses the net total, because a CST 0 base is never reduced.
			if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
				i00.setPFCP(jsonNCM_InfosTributes.getString("icms_fcp"));
				dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),f_valor_total_item);
				i00.setVFCP(formatDoubleToString2Decimal(dValorTrash));
				addValueToSumNFCe("VFCP",dValorTrash);
			 }

			// A reduction of 0 makes base equal to the net total and valor_icms_deson equal to 0,
			// so only VBC and VICMS are summed.
			hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq")),0,
					f_valor_total_item);
			i00.setPICMS(jsonNCM_InfosTributes.getString("icms_aliq"));
			i00.setVBC(formatDoubleToString2Decimal(hashTrib.get("base")));
			addValueToSumNFCe("VBC",hashTrib.get("base"));
			i00.setVICMS(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
			addValueToSumNFCe("VICMS",hashTrib.get("valor_icms"));
			icms.setICMS00(i00);

			break;
		 case 10:
			 if (isNFCE) {
				 throw new Exception("O produto " + jsonInfoProduto.getString("descricao") +
						 " está configurado via NCM para CST " + jsonNCM_InfosTributes.getString("icms_cst") +
				 ". NFC-e não aceita tal CST");
			 }

		  ICMS.ICMS10 i10 = new ICMS.ICMS10();
		  i10.setCST(jsonNCM_InfosTributes.getString("icms_cst"));
		  i10.setModBC(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc")));
		  i10.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
		  i10.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			 if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
				 i10.setPFCP(jsonNCM_InfosTributes.getString("icms_fcp"));
				 dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),f_valor_total_item);
				 i10.setVFCP(formatDoubleToString2Decimal(dValorTrash));
				 addValueToSumNFCe("VFCP",dValorTrash);
			 }

		  i10.setPICMS(jsonNCM_InfosTributes.getString("icms_aliq"));
		  i10.setPICMSST(jsonNCM_InfosTributes.getString("icms_aliq_st"));
		  i10.setPMVAST(jsonNCM_InfosTributes.getString("icms_mva"));
		  i10.setPRedBCST(jsonNCM_InfosTributes.getString("icms_aliq_red_st"));

		  // The own ICMS base is the net total with no reduction; icms_aliq_red is not used for
		  // CST 10.
		  double baseICMS = f_valor_total_item;
		  double dValorICMS = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq")), baseICMS);

		  // The ST base adds the MVA percentage to the net total. The ST tax is taken on that
		  // base, and the item's own ICMS is subtracted from it. Example: net 100, icms_aliq 18,
		  // icms_mva 40, icms_aliq_st 18 gives ICMS 18.00, ST base 140.00, gross ST 25.20 and
		  // VICMSST 7.20.
		  double dValorTotalBaseCalculoST = f_valor_total_item + caluleValueFromPercentual(
				  Double.parseDouble(jsonNCM_InfosTributes.getString("icms_mva")), f_valor_total_item);

		  double dValorTotalICMSST = caluleValueFromPercentual(
			  Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_st")), dValorTotalBaseCalculoST);
			  dValorTotalICMSST = dValorTotalICMSST-dValorICMS;

		  i10.setVBC(formatDoubleToString2Decimal(baseICMS));
		  addValueToSumNFCe("VBC",baseICMS);
		  i10.setVICMS(formatDoubleToString2Decimal(dValorICMS));
		  addValueToSumNFCe("VICMS",dValorICMS);
		  i10.setVBCST(formatDoubleToString2Decimal(dValorTotalBaseCalculoST));
		  addValueToSumNFCe("VBCST",dValorTotalBaseCalculoST);
		  i10.setVICMSST(formatDoubleToString2Decimal(dValorTotalICMSST));  //NAO CONFUNDIR COM BASE
		  addValueToSumNFCe("VICMSST",dValorTotalICMSST);

		  icms.setICMS10(i10);

			 break;
		 // Codes 102, 300 and 400 share the SN102 group, which carries only the code and origin.
		 // Nothing is computed or added to the sums.
		 case 102:
		 case 300:
		 case 400:
			 ICMSSN102 i102 = new ICMSSN102();
			 i102.setCSOSN(jsonNCM_InfosTributes.getString("icms_cst"));
			 i102.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			 icms.setICMSSN102(i102);

			 break;
		 case 202:
			 ICMSSN202 i202 = new ICMSSN202();
			 i202.setCSOSN(jsonNCM_InfosTributes.getString("icms_cst"));
			 i202.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
			 i202.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			 // The ST block runs only when icms_aliq_st is above zero. The FCP-ST block after it
			 // is independent and always uses the net total, even when an ST base was computed.
			 if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_st")) > 0) {
				 i202.setPICMSST(jsonNCM_InfosTributes.getString("icms_aliq_st"));
				 i202.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
				 hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_st")),
						 Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red_st")),
						 f_valor_total_item);
				 i202.setVBCST(formatDoubleToString2Decimal(hashTrib.get("base")));
				 addValueToSumNFCe("VBCST",hashTrib.get("base"));
				 i202.setVICMSST(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
				 addValueToSumNFCe("VICMSST",hashTrib.get("valor_icms"));
			 }

			 if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
				 dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),f_valor_total_item);
				 i202.setPFCPST(jsonNCM_InfosTributes.getString("icms_fcp"));
				 i202.setVFCPST(formatDoubleToString2Decimal(dValorTrash));
				 addValueToSumNFCe("VFCPST",dValorTrash);
			 }

			 icms.setICMSSN202(i202);

			 break;
		 // VBCEfet is always the net total. The effective rate and value are filled only when
		 // icms_aliq is above zero; otherwise placeholder zeros are written. None of the effective
		 // values are added to the running sums.
		 case 500:
		  ICMSSN500 i500 = new ICMSSN500();
		  i500.setCSOSN(jsonNCM_InfosTributes.getString("icms_cst"));
		  i500.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			double dBaseFCP = 0;

			i500.setVBCEfet(formatDoubleToString2Decimal(f_valor_total_item));

		  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq")) > 0) {
			  i500.setPICMSEfet(jsonNCM_InfosTributes.getString("icms_aliq"));
			  i500.setPRedBCEfet(jsonNCM_InfosTributes.getString("icms_aliq_red"));
			  hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq")),
					  Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red")),
					  f_valor_total_item);
			  i500.setVICMSEfet(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
		  } else {
			  i500.setPICMSEfet("0.0000");
			  i500.setPRedBCEfet("0.000");
			  i500.setVICMSEfet("0.00");
		  }

		  // hashTrib is non-null only when the icms_aliq branch above ran. Retained FCP then also
		  // needs icms_fcp and icms_aliq_st above zero, and it is taken on the reduced effective
		  // base.
		  if (hashTrib != null) {
			  dBaseFCP = hashTrib.get("base");

			  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
				  dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")), dBaseFCP);
				  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_st")) > 0) {
					  i500.setPFCPSTRet(jsonNCM_InfosTributes.getString("icms_fcp"));
					  i500.setVFCPSTRet(formatDoubleToString2Decimal(dValorTrash));
					  addValueToSumNFCe("VFCPSTRet", dValorTrash);
				  }
			  }
		  }
		  icms.setICMSSN500(i500);
			 break;
			case 101:
				ICMSSN101 i101 = new ICMSSN101();
				i101.setCSOSN(jsonNCM_InfosTributes.getString("icms_cst"));
				i101.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));
				i101.setPCredSN(jsonNCM_InfosTributes.getString("icms_perc_credito"));
				// The credit is icms_perc_credito percent of the net total. It is summed under the
				// key "setVCredICMSSN", which callers must use to read it back.
				dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_perc_credito")),f_valor_total_item);
				i101.setVCredICMSSN(formatDoubleToString2Decimal(dValorTrash));
				addValueToSumNFCe("setVCredICMSSN",dValorTrash);
				icms.setICMSSN101(i101);
				break;
			 case 201:
			  ICMSSN201 i201 = new ICMSSN201();
			  i201.setCSOSN(jsonNCM_InfosTributes.getString("icms_cst"));
			  i201.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
			  i201.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));
				 // PCredSN is written unconditionally here. The credit value further down is
				 // computed only when the percentage is above zero.
				 i201.setPCredSN(jsonNCM_InfosTributes.getString("icms_perc_credito"));
				 // FCP-ST in this branch is taken on the net total, not on the ST base.
				 if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
					 dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),f_valor_total_item);
					 i201.setPFCPST(jsonNCM_InfosTributes.getString("icms_fcp"));
					 i201.setVFCPST(formatDoubleToString2Decimal(dValorTrash));
					 addValueToSumNFCe("VFCPST",dValorTrash);
				 }

			  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_st")) > 0) {
				  i201.setPICMSST(jsonNCM_InfosTributes.getString("icms_aliq_st"));
				  i201.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
				  // The ST base is the net total reduced by icms_aliq_red_st. PRedBCST is written
				  // only for a positive reduction, while the reduction is applied in the base
				  // either way.
				  hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_st")),
						  Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red_st")),
						  f_valor_total_item);
				  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_red_st")) > 0){
				  	i201.setPRedBCST(jsonNCM_InfosTributes.getString("icms_aliq_red_st"));
				   }
				  i201.setVBCST(formatDoubleToString2Decimal(hashTrib.get("base")));
				  addValueToSumNFCe("VBCST",hashTrib.get("base"));
				  i201.setVICMSST(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
				  addValueToSumNFCe("VICMSST",hashTrib.get("valor_icms"));
			  }


			  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_mva")) > 0){
			  	i201.setPMVAST(jsonNCM_InfosTributes.getString("icms_mva"));
			  }

			  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_perc_credito")) > 0){
			  	i201.setPCredSN(jsonNCM_InfosTributes.getString("icms_perc_credito"));
				 dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_perc_credito")),f_valor_total_item);
				  i201.setVCredICMSSN(formatDoubleToString2Decimal(dValorTrash));
				  addValueToSumNFCe("setVCredICMSSN",dValorTrash);
			  }

			  icms.setICMSSN201(i201);

			 break;
			 case 20:
					// CST 20 always goes through the reduction. The relief value comes from
					// processValuesICMS, and MotDesICMS is the fixed code "9". Example: net 200,
					// rate 18, reduction 10 gives VBC 180.00, VICMS 32.40 and VICMSDeson 3.60. FCP
					// at 2% on 180.00 would be 3.60.
					ICMS.ICMS20 i20 = new ICMS.ICMS20();
					i20.setCST(jsonNCM_InfosTributes.getString("icms_cst"));
					i20.setModBC(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc")));
					i20.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

					hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq")),
							Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red")),f_valor_total_item);
					i20.setPICMS(jsonNCM_InfosTributes.getString("icms_aliq"));
					i20.setPRedBC(jsonNCM_InfosTributes.getString("icms_aliq_red"));
					i20.setVBC(formatDoubleToString2Decimal(hashTrib.get("base")));
					addValueToSumNFCe("VBC",hashTrib.get("base"));
					i20.setVICMS(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
					addValueToSumNFCe("VICMS",hashTrib.get("valor_icms"));
					i20.setVICMSDeson(formatDoubleToString2Decimal(hashTrib.get("valor_icms_deson")));
					addValueToSumNFCe("VICMSDeson",hashTrib.get("valor_icms_deson"));
					i20.setMotDesICMS("9");

				 if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
					 i20.setPFCP(jsonNCM_InfosTributes.getString("icms_fcp"));
					 i20.setVBCFCP(formatDoubleToString2Decimal(hashTrib.get("base")));
					 dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),hashTrib.get("base"));
					 i20.setVFCP(formatDoubleToString2Decimal(dValorTrash));
					 addValueToSumNFCe("VFCP",dValorTrash);
				 }

					icms.setICMS20(i20);

		  break;
		 // No ICMS is charged for 40 and 41. The amount icms_aliq would have produced on the net
		 // total is reported and summed as VICMSDeson; for example 100.00 at 18 gives 18.00.
		 case 41:
		 case 40:
		  ICMS.ICMS40 i40 = new ICMS.ICMS40();
		  i40.setCST(jsonNCM_InfosTributes.getString("icms_cst"));
		  i40.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));
		  dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq")),f_valor_total_item);
		  i40.setVICMSDeson(formatDoubleToString2Decimal(dValorTrash));
		  i40.setMotDesICMS("9");
		  addValueToSumNFCe("VICMSDeson",dValorTrash);
		  icms.setICMS40(i40);
		  break;
		 case 90:
		 
		  // Own ICMS and ST are two independent blocks, gated by icms_aliq and icms_aliq_st.
		  // dBaseFCP90 ends up as the ST base if ST ran, otherwise the own base, otherwise 0,
		  // which makes FCP 0.00.
		  ICMS.ICMS90 i90 = new ICMS.ICMS90();
		  i90.setCST(jsonNCM_InfosTributes.getString("icms_cst"));
		  i90.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_mva")) > 0){
				i90.setPMVAST(jsonNCM_InfosTributes.getString("icms_mva"));
				}

			double dBaseFCP90 = 0;

		  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq")) > 0) {
		  	  i90.setModBC(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc")));
				  i90.setPICMS(jsonNCM_InfosTributes.getString("icms_aliq"));
				  i90.setPRedBC(jsonNCM_InfosTributes.getString("icms_aliq_red"));
				  hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq")),
					Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red")),
					  f_valor_total_item);

				  i90.setVBC(formatDoubleToString2Decimal(hashTrib.get("base")));
				  addValueToSumNFCe("VBC",hashTrib.get("base"));
				  dBaseFCP90 = hashTrib.get("base");
				  i90.setVICMS(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
				  addValueToSumNFCe("VICMS",hashTrib.get("valor_icms"));

				  // If both blocks have a positive reduction, the ST relief replaces the own
				  // relief in the group's VICMSDeson field. Both amounts are still added to the
				  // VICMSDeson sum.
				  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_red")) > 0) {
					  i90.setVICMSDeson(formatDoubleToString2Decimal(hashTrib.get("valor_icms_deson")));
					  addValueToSumNFCe("VICMSDeson", hashTrib.get("valor_icms_deson"));
					  i90.setMotDesICMS("9");
				  }
			  }

				if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_st")) > 0) {
					i90.setPICMSST(jsonNCM_InfosTributes.getString("icms_aliq_st"));
					i90.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
					hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_st")),
							Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red_st")),
							f_valor_total_item);
					dBaseFCP90 = hashTrib.get("base");
					i90.setVBCST(formatDoubleToString2Decimal(hashTrib.get("base")));
					addValueToSumNFCe("VBCST",hashTrib.get("base"));
					i90.setVICMSST(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
					addValueToSumNFCe("VICMSST",hashTrib.get("valor_icms"));

					if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_red_st")) > 0) {
						i90.setVICMSDeson(formatDoubleToString2Decimal(hashTrib.get("valor_icms_deson")));
						addValueToSumNFCe("VICMSDeson", hashTrib.get("valor_icms_deson"));
						i90.setMotDesICMS("9");
					}
				}

				// FCP goes into the ST fields when an ST rate exists and into the plain FCP fields
				// otherwise. In both cases it is taken on dBaseFCP90.
				if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
					dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),dBaseFCP90);
					if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_st")) > 0) {
						i90.setVBCFCPST(formatDoubleToString2Decimal(dBaseFCP90));
						i90.setPFCPST(jsonNCM_InfosTributes.getString("icms_fcp"));
						i90.setVFCPST(formatDoubleToString2Decimal(dValorTrash));
						addValueToSumNFCe("VFCPST",dValorTrash);
					}
					else {
						i90.setVBCFCP(formatDoubleToString2Decimal(dBaseFCP90));
						i90.setPFCP(jsonNCM_InfosTributes.getString("icms_fcp"));
						i90.setVFCP(formatDoubleToString2Decimal(dValorTrash));
						addValueToSumNFCe("VFCP",dValorTrash);
					}
			 	}

				icms.setICMS90(i90);
			 break;
		 case 900:

		  // Same structure as CST 90, without relief values. The credit and FCP use the ST base
		  // when present, otherwise the own base.
		  ICMSSN900 i900 = new ICMSSN900();
		  i900.setCSOSN(jsonNCM_InfosTributes.getString("icms_cst"));
		  i900.setOrig(Integer.toString(jsonInfoProduto.getInt("origem")));

			if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_mva")) > 0){
				i900.setPMVAST(jsonNCM_InfosTributes.getString("icms_mva"));
				}

			double dBaseFCP900 = 0;

		  if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq")) > 0) {
		  	  i900.setModBC(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc")));
				  hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq")),
					Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red")),
					  f_valor_total_item);

				  i900.setPICMS(jsonNCM_InfosTributes.getString("icms_aliq"));
				  i900.setPRedBC(jsonNCM_InfosTributes.getString("icms_aliq_red"));
				  i900.setVBC(formatDoubleToString2Decimal(hashTrib.get("base")));
				  addValueToSumNFCe("VBC",hashTrib.get("base"));
				  dBaseFCP900 = hashTrib.get("base");
				  i900.setVICMS(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
				  addValueToSumNFCe("VICMS",hashTrib.get("valor_icms"));
			  }

				if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_st")) > 0) {
					i900.setPICMSST(jsonNCM_InfosTributes.getString("icms_aliq_st"));
					i900.setModBCST(Integer.toString(jsonNCM_InfosTributes.getInt("mod_bc_st")));
					hashTrib = processValuesICMS(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_st")),
							Double.parseDouble(jsonNCM_InfosTributes.getString("icms_aliq_red_st")),
							f_valor_total_item);
					dBaseFCP900 = hashTrib.get("base");
					i900.setVBCST(formatDoubleToString2Decimal(hashTrib.get("base")));
					addValueToSumNFCe("VBCST",hashTrib.get("base"));
					i900.setVICMSST(formatDoubleToString2Decimal(hashTrib.get("valor_icms")));
					addValueToSumNFCe("VICMSST",hashTrib.get("valor_icms"));
				}

        // The credit is taken on dBaseFCP900 when a base was computed, otherwise on the net total.
        // The credit value is written to the group but not added to the running sums.
        if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_perc_credito")) > 0) {
        	i900.setPCredSN(jsonNCM_InfosTributes.getString("icms_perc_credito"));
        	if (dBaseFCP900 > 0) {
        		dValorTrash = caluleValueFromPercentual(
		  				Double.parseDouble(jsonNCM_InfosTributes.getString("icms_perc_credito")), dBaseFCP900);
					}
        	else {
        		dValorTrash = caluleValueFromPercentual(
								  Double.parseDouble(jsonNCM_InfosTributes.getString("icms_perc_credito")), f_valor_total_item);
						}
        	i900.setVCredICMSSN(formatDoubleToString2Decimal(dValorTrash));
				}

				// FCP is computed whenever icms_fcp is above zero, but it is written and summed
				// only when an ST rate exists. With no base, the amount is 0.00.
				if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_fcp")) > 0) {
					dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("icms_fcp")),dBaseFCP900);
					if (Float.parseFloat(jsonNCM_InfosTributes.getString("icms_aliq_st")) > 0) {
						i900.setPFCPST(jsonNCM_InfosTributes.getString("icms_fcp"));
						i900.setVFCPST(formatDoubleToString2Decimal(dValorTrash));
						addValueToSumNFCe("VFCPST",dValorTrash);
					}
			 	}

				icms.setICMSSN900(i900);
			 break;
		 // Any ICMS code not listed above ends the call with an exception.
		 default:
			 throw new Exception("O produto " + jsonInfoProduto.getString("descricao") +
					 " está configurado via NCM para CST " + jsonNCM_InfosTributes.getString("icms_cst") +
					 ". NFC-e não aceita tal CST");
		}

		PIS pis = new PIS();
		// PIS 1 and 2 apply pis_aliq as a percentage of the net total. 3, 49 and 99 treat pis_aliq
		// as an amount per unit times the quantity, so the discount does not affect them. 4 and 6
		// to 9 carry only the code. 5 and every other code throw.
		switch (Integer.parseInt(jsonNCM_InfosTributes.getString("pis_cst"))) {
		 case 1:
		 case 2:
		  PISAliq pisAli = new PISAliq();
		  pisAli.setCST(jsonNCM_InfosTributes.getString("pis_cst"));
		  pisAli.setPPIS(jsonNCM_InfosTributes.getString("pis_aliq"));
		  pisAli.setVBC(formatDoubleToString2Decimal(f_valor_total_item));
		  dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("pis_aliq")),f_valor_total_item);
		  pisAli.setVPIS(formatDoubleToString2Decimal(dValorTrash));
		  addValueToSumNFCe("VPIS",dValorTrash);
		  pis.setPISAliq(pisAli);
		  break;
		 case 3:
		  PISQtde piq = new PISQtde();
		  piq.setCST(jsonNCM_InfosTributes.getString("pis_cst"));
		  piq.setQBCProd(formatDoubleToString4Decimal(dQtdeForSale));  //VEFIFICAR CASAS DECIMAIS
		  piq.setVAliqProd(jsonNCM_InfosTributes.getString("pis_aliq")); //Aliquota em reais (R$)
		  // Example: pis_aliq 0.0500 per unit and quantity 3 give VPIS 0.15.
		  dValorTrash = caluleValueFromUnitAmount(Double.parseDouble(jsonNCM_InfosTributes.getString("pis_aliq")),dQtdeForSale);
		  piq.setVPIS(formatDoubleToString2Decimal(dValorTrash));
		  addValueToSumNFCe("VPIS",dValorTrash);
		  pis.setPISQtde(piq);
		  break;
		 case 5:
				throw new Exception("O produto " + jsonInfoProduto.getString("descricao") +
						" está configurado via NCM para PIS-ST. NFC-e não aceita PIS-ST");
		 case 4:
		 case 6:
		 case 7:
		 case 8:
		 case 9:
		  PISNT pnt = new PISNT();
		  pnt.setCST(jsonNCM_InfosTributes.getString("pis_cst"));
		  pis.setPISNT(pnt);
		  break;
		 case 49:
		 case 99:
		  PISOutr pOtr = new PISOutr();
		  // Uses the same per-unit rule as code 3, not a percentage, and reformats the unit amount
		  // to four decimals for VAliqProd.
		  dValorTrash = caluleValueFromUnitAmount(Double.parseDouble(jsonNCM_InfosTributes.getString("pis_aliq")),dQtdeForSale);
		  pOtr.setCST(jsonNCM_InfosTributes.getString("pis_cst"));
		  pOtr.setQBCProd(formatDoubleToString4Decimal(dQtdeForSale));
		  pOtr.setVAliqProd(formatDoubleToString4Decimal(Double.parseDouble(jsonNCM_InfosTributes.getString("pis_aliq"))));
		  pOtr.setVPIS(formatDoubleToString2Decimal(dValorTrash));
		  addValueToSumNFCe("VPIS",dValorTrash);
		  pis.setPISOutr(pOtr);
		  break;
		default:
			throw new Exception("O produto " + jsonInfoProduto.getString("descricao") +
					" está configurado via NCM para PIS de forma incorreta. Trata-se de uma SAÍDA, estando configurado para entrada.");
		}

		COFINS cofins = new COFINS();
		// Same code mapping and formulas as the PIS switch, using cofins_cst and cofins_aliq and
		// summing under "VCOFINS".
		switch (Integer.parseInt(jsonNCM_InfosTributes.getString("cofins_cst"))) {
		case 1:
		case 2:
			  COFINSAliq cofAl = new COFINSAliq();
			  dValorTrash = caluleValueFromPercentual(Double.parseDouble(jsonNCM_InfosTributes.getString("cofins_aliq")),f_valor_total_item);
			  cofAl.setCST(jsonNCM_InfosTributes.getString("cofins_cst"));
			  cofAl.setPCOFINS(jsonNCM_InfosTributes.getString("cofins_aliq"));
			  cofAl.setVBC(formatDoubleToString2Decimal(f_valor_total_item));
			  cofAl.setVCOFINS(formatDoubleToString2Decimal(dValorTrash));
			  addValueToSumNFCe("VCOFINS",dValorTrash);
			  cofins.setCOFINSAliq(cofAl);
			  break;
			 case 3:
			  COFINSQtde cq = new COFINSQtde();
			  cq.setCST(jsonNCM_InfosTributes.getString("cofins_cst"));
			  cq.setQBCProd(formatDoubleToString4Decimal(dQtdeForSale));  //VEFIFICAR CASAS DECIMAIS
			  cq.setVAliqProd(jsonNCM_InfosTributes.getString("cofins_aliq")); //Aliquota em reais (R$)
			  dValorTrash = caluleValueFromUnitAmount(Double.parseDouble(jsonNCM_InfosTributes.getString("cofins_aliq")),dQtdeForSale);
			  cq.setVCOFINS(formatDoubleToString2Decimal(dValorTrash));
			  addValueToSumNFCe("VCOFINS",dValorTrash);
					cofins.setCOFINSQtde(cq);
			  break;
	 		 case 5:
				 throw new Exception("O produto " + jsonInfoProduto.getString("descricao") +
						 " está configurado via NCM para COFINS-ST. NFC-e não aceita COFINS-ST");
			 case 4:
			 case 6:
			 case 7:
			 case 8:
			 case 9:
				  COFINSNT cN = new COFINSNT();
				  cN.setCST(jsonNCM_InfosTributes.getString("cofins_cst"));
					cofins.setCOFINSNT(cN);
				break;
			 case 49:
			 case 99:
				 COFINSOutr cOUT = new COFINSOutr();
				 // Per-unit amount times quantity, as in PIS 49 and 99. For example 0.2300 per
				 // unit and quantity 2 gives 0.46.
				 dValorTrash = caluleValueFromUnitAmount(Double.parseDouble(jsonNCM_InfosTributes.getString("cofins_aliq")),dQtdeForSale);
				 cOUT.setCST(jsonNCM_InfosTributes.getString("cofins_cst"));
				 cOUT.setQBCProd(formatDoubleToString4Decimal(dQtdeForSale));
				 cOUT.setVCOFINS(formatDoubleToString2Decimal(dValorTrash));
				 cOUT.setVAliqProd(formatDoubleToString4Decimal(Double.parseDouble(jsonNCM_InfosTributes.getString("cofins_aliq"))));
				  addValueToSumNFCe("VCOFINS",dValorTrash);
				  cofins.setCOFINSOutr(cOUT);
				break;
			default:
				throw new Exception("O produto " + jsonInfoProduto.getString("descricao") +
						" está configurado via NCM para COFINS de forma incorreta. Trata-se de uma SAÍDA, estando configurado para entrada.");
			}	
		
		// Added to the sums even when it is 0, so the "vTotTrib" key always exists after the first
		// call.
		addValueToSumNFCe("vTotTrib",dValorTotTribIBPT);
		
		// The order of additions to the content list is vTotTrib, then ICMS, PIS and COFINS, and
		// JAXB marshals mixed content in list order. The three wrappers are created with element
		// names that have no namespace.
		imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoVTotTrib(formatDoubleToString2Decimal(dValorTotTribIBPT)));

		JAXBElement<ICMS> rootICMS = new JAXBElement<ICMS>(new QName("ICMS"),ICMS.class,icms); 
		imposto.getContent().add(rootICMS);
		
		JAXBElement<PIS> rootPIS = new JAXBElement<PIS>(new QName("PIS"),PIS.class,pis); 
		imposto.getContent().add(rootPIS);
		
		JAXBElement<COFINS> rootCOFINS = new JAXBElement<COFINS>(new QName("COFINS"),COFINS.class,cofins); 
		imposto.getContent().add(rootCOFINS);

		return imposto;
	}

    /**
     * Returns dPercentual percent of dValorTotal, rounded HALF_UP to cents. Example: 28.50 at 1.65
     * gives 0.47025, rounded to 0.47. new BigDecimal(double) takes the exact binary value of the
     * product, so a result that prints as an exact half cent can round down.
     */
    private double caluleValueFromPercentual(double dPercentual, double dValorTotal) {
        BigDecimal bd_Return = new BigDecimal(dValorTotal * dPercentual / 100).setScale(2, RoundingMode.HALF_UP);
        return bd_Return.doubleValue();
    }

    /**
     * Quantity times unit amount, rounded HALF_UP to cents, for taxes defined as money per unit
     * instead of a percentage.
     */
    private double caluleValueFromUnitAmount(double dValorUnit, double dQtde) {
        BigDecimal bd_Return = new BigDecimal(dQtde * dValorUnit).setScale(2, RoundingMode.HALF_UP);
        return bd_Return.doubleValue();
    }

    /**
     * Meaningful only after getImposto has run. It is 0 before the first call and whenever
     * ind_ibpt is not above zero.
     */
    public double getValorTotalTrib() {
        return dValorTotTribIBPT;
    }

    /**
     * Always four decimals with '.' as separator. DecimalFormat's default HALF_EVEN rounding
     * applies, so 0.12345 becomes "0.1234".
     */
    private String formatDoubleToString4Decimal(double f) {
        DecimalFormatSymbols formatSymbolsC = new DecimalFormatSymbols(Locale.getDefault());
        formatSymbolsC.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat ( "0.0000", formatSymbolsC );
        return decimalFormat.format(f);
    }

    /**
     * Always two decimals with '.' as separator, HALF_EVEN by default. Cent-rounded amounts pass
     * through unchanged, while a net total with more digits is rounded; for example 2.125 becomes
     * "2.12".
     */
    private String formatDoubleToString2Decimal(double f) {
        DecimalFormatSymbols formatSymbolsC = new DecimalFormatSymbols(Locale.getDefault());
        formatSymbolsC.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat ( "0.00", formatSymbolsC );
        return decimalFormat.format(f);
    }

	/**
	 * Returns the field itself, so later getImposto calls keep changing what the caller holds, and
	 * changes made by the caller affect later sums.
	 */
	public Map<String,Double> getSumNFe() {
		return hashSumValuesNFe;
	}

	/**
	 * Adds aValue to the total under aKey, creating the entry on first use. Example: VBC 100.00
	 * then 50.00 leaves 150.00. Amounts are added as doubles, so long sums can show binary
	 * fractions and should be rounded before display.
	 */
	private void addValueToSumNFCe(String aKey, double aValue) {

		if (hashSumValuesNFe.containsKey(aKey)) {
			Double d = hashSumValuesNFe.get(aKey);
			d = d+aValue;
			hashSumValuesNFe.replace(aKey,d);
		}
		else {
			hashSumValuesNFe.put(aKey,aValue);
		}
	}

}
