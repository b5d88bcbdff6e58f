/*
 * Holds the state of one point-of-sale transaction in one shared instance, created on the first
 * call to getInstance. This state covers the products in the sale, the payment forms known to the
 * app and those chosen for the sale, the chosen customer and delivery, and the document,
 * prescription protocol, change value and pre-sale fields. jsonToBean clears everything and
 * rebuilds it from a JSON snapshot, and beanToJson writes the same keys back, including the PBM
 * service state held by ControllerDataPBM. The parser methods turn server JSON with numbered keys
 * into customer and product beans, applying external price and discount overrides. The query
 * helpers scan the product and payment lists, and suspect-item records are saved as JSON files in
 * the configured submit folder.
 */
package br.com.quabeto.pdv.controller;

import br.com.quabeto.pdv.beans.BeanCustomer;
import br.com.quabeto.pdv.beans.BeanCustomerAccord;
import br.com.quabeto.pdv.beans.BeanCustomerDelivery;
import br.com.quabeto.pdv.beans.BeanCustomerDependents;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.beans.BeanProductLot;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_BeansControllerData;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

/**
 * Implements the I_BeansControllerData contract through jsonToBean and beanToJson, which read and
 * write the same set of keys.
 */
public class ControllerDataPDV implements I_BeansControllerData {

	/**
	 * Set only by getInstance; the private constructor keeps other code from making a second copy.
	 */
	private static ControllerDataPDV 		singleton_ControllerData=null;

	/**
	 * Plain ArrayList, so the same key can be added twice, and remove drops only one copy. No
	 * reset method clears it, so a key stays until it is removed.
	 */
	private ArrayList<String> 				listAvoidDoubleOccurrence 		= new ArrayList<String>(); 
	
	private String 				            CPF_CNPJ_Sale=""; 
	/**
	 * clearAllControllers does not reset this field, so the value carries over to the next sale
	 * until it is set again.
	 */
	private double          				valor_troco=0; 
	
	/**
	 * A null value in either field means none is chosen; beanToJson then leaves out the matching
	 * key.
	 */
	private BeanCustomerDelivery 			beanCustomerDeliverySelected=null;
	private BeanCustomer 					beanCustomerSelected=null;
	
	/**
	 * Payment forms known to the app, filled by addPaymentApp and emptied only by
	 * initAllRecordsForLogoff. initDefaultPayments adds these same objects to
	 * listPaymentsSelected, so a change made through one list is seen through the other.
	 */
	private List<BeanPayment>				listPaymentsApp 				= new ArrayList<BeanPayment>();
	private List<BeanPayment>				listPaymentsSelected 			= new ArrayList<BeanPayment>();
	/**
	 * Products in the current sale. Each product's sequenceView is set from its position when it
	 * is appended, but it is not renumbered when items are removed.
	 */
	private List<BeanProduct>				listProductPDV 					= new ArrayList<BeanProduct>();
	
	private BeanProduct						beanProductSelected=null;
	
	/**
	 * These pre-sale fields are reset by clearAllControllers. Only the id and the server JSON are
	 * held here; neither is written by beanToJson.
	 */
	private String                          protocol_Prescription="";
	private JsonObject  					jsonPreSaleReadFromServer=null;
	private String                          id_pre_sale="";

	/**
	 * The three key methods form a simple guard list. A caller checks
	 * isExistKeyAvoidingDoubleOccurrence, adds the key and later removes it. Each lookup is a
	 * linear scan.
	 */
	public void addKeyAvoidDoubleOccurrence (String key) {
		this.listAvoidDoubleOccurrence.add(key);
	}
	public void removeKeyAvoidDoubleOccurrence (String key) {
		this.listAvoidDoubleOccurrence.remove(key);
	}
	public boolean isExistKeyAvoidingDoubleOccurrence (String key) {
		return this.listAvoidDoubleOccurrence.contains(key);
	}
	
	public double getValor_troco() {
		return valor_troco;
	}

	public void setValor_troco(double valor_troco) {
		this.valor_troco = valor_troco;
	}

	public JsonObject getJsonPreSaleReadFromServer() {
		return jsonPreSaleReadFromServer;
	}

	public void setJsonPreSaleReadFromServer(JsonObject jsonPreSaleReadFromServer) {
		this.jsonPreSaleReadFromServer = jsonPreSaleReadFromServer;
	}

	private ControllerDataPDV () {}

	@Override
	public JsonObject jsonToBean(JsonObject jsonBean) {
		BeanPayment 					beanPayment=null;
		BeanProduct 					beanProduct=null;
		JsonArray 						array=null;
		JsonObjectBuilder 				jsonReturn= Json.createObjectBuilder();
		BeanCustomer        			beanCustomer=null;
		BeanCustomerDelivery        	beanCustomerDelivery=null;
		
		// clearAllControllers refills the selected payments with the group-1 defaults. Clearing
		// them again here lets the snapshot's list replace the defaults instead of being added to
		// them.
		this.clearAllControllers();
		this.listPaymentsSelected.clear();

		// getString and getJsonNumber fail on a missing key, so these three keys are required.
		// beanToJson always writes them.
		setCPF_CNPJ_Sale(jsonBean.getString("CPF_CNPJ_Sale"));
		setProtocol_Prescription(jsonBean.getString("protocol_Prescription"));
		setValor_troco(jsonBean.getJsonNumber("valor_troco").doubleValue());

		// getJsonArray returns null for a missing key. beanToJson leaves out empty lists, so the
		// null check in the loop treats an absent array as an empty one.
		array = jsonBean.getJsonArray("listPaymentsSelected");
		for (int i=0; array != null && i < array.size(); i++) {
			beanPayment = new BeanPayment();
			beanPayment.jsonToBean(array.getJsonObject(i));
			this.addPaymentSelected(beanPayment);
		}
		array = jsonBean.getJsonArray("listProductPDV");
		for (int i=0; array != null && i < array.size(); i++) {
			beanProduct = new BeanProduct();
			beanProduct.jsonToBean(array.getJsonObject(i));
			// Passing -1 appends the product. This overwrites each stored sequenceView with its
			// position, so products are renumbered 0..n-1 in array order.
			this.addItemToSale(beanProduct, -1);
		}
		if(jsonBean.containsKey("customerSelected")){
			beanCustomer = new BeanCustomer();
			beanCustomer.jsonToBean(jsonBean.getJsonObject("customerSelected"));
			this.setCustomerSelected(beanCustomer);
		}
		if(jsonBean.containsKey("customerDelivery")){
			beanCustomerDelivery = new BeanCustomerDelivery();
			beanCustomerDelivery.jsonToBean(jsonBean.getJsonObject("customerDelivery"));
			this.setBeanCustomerDelivery(beanCustomerDelivery);			
		}
		// The index_pbm value is mapped through ConfigurationApp to a class name, and
		// ControllerDataPBM creates the service. On a "+" result the service loads its own state.
		// On any other result, that response is returned as is, even though customer, products and
		// payments are already loaded.
		if(jsonBean.containsKey("pbm_info")) {
			String className = ConfigurationApp.getInstance().getClassNamePBM(jsonBean.getJsonObject("pbm_info").getInt("index_pbm"));
			JsonObject jsonPBM = ControllerDataPBM.getInstance().createInstanceServicePBM (className);
			if(jsonPBM.getString("result").equalsIgnoreCase("+")) {
				ControllerDataPBM.getInstance().getInstanceServicePBM().jsonToBean(jsonBean.getJsonObject("pbm_info"));
			}else {
				return jsonPBM;
			}
		}
		jsonReturn.add("result", "+");
		return jsonReturn.build();
	}

	@Override
	public JsonObject beanToJson() {
		JsonObjectBuilder 			jsonReturn= Json.createObjectBuilder();
		JsonArrayBuilder       		array=null;
		// If any step throws, the catch returns "-" with the message. Fields added before the
		// failure stay in the builder and are part of the returned object. A null CPF_CNPJ_Sale or
		// protocol makes add throw and ends up here.
		try {
			
			jsonReturn.add("CPF_CNPJ_Sale", getCPF_CNPJ_Sale());
			jsonReturn.add("protocol_Prescription", getProtocol_Prescription());
			jsonReturn.add("valor_troco", getValor_troco());
			
			if(this.getCustomerSelected() != null){
				jsonReturn.add("customerSelected",this.getCustomerSelected().beanToJson());
			}
			if(this.getBeanCustomerDelivery() != null) {
				jsonReturn.add("customerDelivery",this.getBeanCustomerDelivery().beanToJson());
			}
			// Empty payment and product lists are left out entirely; jsonToBean reads their
			// absence as empty.
			if( getListPaymentsSelected().size() >0 ){
				array = Json.createArrayBuilder();
				for (int i=0; i < getListPaymentsSelected().size(); i++) {
					 array.add( getListPaymentsSelected().get(i).beanToJson() );
				}
				jsonReturn.add("listPaymentsSelected", array.build() );
			}
			if(this.getListProductsPDV().size() > 0 ){
				array = Json.createArrayBuilder();
				for (int i=0; i < this.getListProductsPDV().size(); i++) {
					array.add( this.getListProductsPDV().get(i).beanToJson() );
				}
				jsonReturn.add("listProductPDV", array.build() );
			}
			// pbm_info is written only while a PBM service instance exists, and jsonToBean
			// recreates that instance from the same key.
			if(ControllerDataPBM.getInstance().getInstanceServicePBM() != null) {
				jsonReturn.add("pbm_info", ControllerDataPBM.getInstance().getInstanceServicePBM().beanToJson());
			}
			jsonReturn.add("result", "+");
			jsonReturn.add("msg", "Parser dos BEANS executado");
		}catch (Exception e) {
			e.printStackTrace();
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Falha em  ControllerDataPDV.beanToJson -"+e.getMessage() );
		}
		return jsonReturn.build();
	}

	public String getProtocol_Prescription() {
		return protocol_Prescription;
	}

	public void setProtocol_Prescription(String protocol_Prescription) {
		this.protocol_Prescription = protocol_Prescription;
	}

	public String getCPF_CNPJ_Sale() {
		return CPF_CNPJ_Sale;
	}

	public void setCPF_CNPJ_Sale(String cPF_CNPJ_Sale) {
		CPF_CNPJ_Sale = cPF_CNPJ_Sale;
	}

	/**
	 * Builds a text key from the customer id, the selected accord's two ids and each selected
	 * payment's id_fin134, in list order. For example, customer 5 with accord 7 of type 3 and
	 * payments 1 then 4 gives "[cli:5][cnv:7][tp.cnv:3][fin134:1][fin134:4]". The same payments in
	 * another order give a different string.
	 */
	public String getHashPimpleForDiscount () {
		String hashPimple="";
		if(this.beanCustomerSelected!=null) { 
			hashPimple+="[cli:"+this.beanCustomerSelected.getId_car110()+"]";
    		if(this.beanCustomerSelected.getSelectedAccord()!=null) { 
    			hashPimple+="[cnv:"+this.beanCustomerSelected.getSelectedAccord().getId_car105()+"]";
    			hashPimple+="[tp.cnv:"+this.beanCustomerSelected.getSelectedAccord().getId_car100()+"]";
    		}
    	}
		if(this.listPaymentsSelected!=null) { 
			for (BeanPayment beanPayment : this.getListPaymentsSelected() ) { 
	    		hashPimple+="[fin134:"+beanPayment.getId_fin134()+"]";
	    	}
		}
		return hashPimple;
	}
	
	/**
	 * True only when a customer is chosen and that customer has a selected accord.
	 * parserJsonToBeanCustomer leaves the accord null, so the result is false until one is set.
	 */
	public boolean isSomeAccordSelected() {
		if(this.beanCustomerSelected!=null) { 
    		if(this.beanCustomerSelected.getSelectedAccord()!=null) { 
    			return true;
    		}
    	}
		return false;
	}
	
	/**
	 * With fixed false, every selected payment is reset. With fixed true, payments marked
	 * fixOnSale keep their value and ticket lines. A reset sets the value to zero and the ticket
	 * lines to null.
	 */
	public void initValuesPaymentSelected(boolean fixed) {
		BeanPayment beanPaymentSelected = null;
		for (int i=0; i< this.listPaymentsSelected.size(); i++ ){
			beanPaymentSelected = this.listPaymentsSelected.get(i);
			if (fixed == false || beanPaymentSelected.isFixOnSale()==false) {
				beanPaymentSelected.setBd_Value(new BigDecimal(0));
				beanPaymentSelected.setjsonArrayLinesTicket(null);
				this.listPaymentsSelected.set(i, beanPaymentSelected);
			}
		}
	}
	
	/**
	 * Replaces only the first selected payment whose id_fin134 matches. If none matches, nothing
	 * happens; the payment is never added.
	 */
	public void setPaymentToSelected(BeanPayment beanPaymentToSelected){
		BeanPayment beanPaymentSelected = null;
		for (int i=0; i< this.listPaymentsSelected.size(); i++ ){
			beanPaymentSelected = this.listPaymentsSelected.get(i);
			if(beanPaymentSelected.getId_fin134()==beanPaymentToSelected.getId_fin134()) {
				this.listPaymentsSelected.set(i, beanPaymentToSelected);
				break;
			} 
		}
	}
	
	/**
	 * Counts products that have an extra-discount request id above zero while the request status
	 * is still 0.
	 */
	public int countProductsWaitingExtraDiscount() {
		BeanProduct beanProduct=null;
		int totalProducts=0;
		for (Iterator<BeanProduct> iterator = this.getListProductsPDV().iterator(); iterator.hasNext();) {
			beanProduct = (BeanProduct) iterator.next();
			if(beanProduct.getId_cfg132_DiscountExtraRequest()>0 && beanProduct.getStatus_DiscountExtraRequest()==0) {
				totalProducts+=1;		
			}
		}
		return totalProducts;
	}
	
	/**
	 * True as soon as one product in the sale has SNGPC control enabled.
	 */
	public boolean isItemControleEspecial() {
		BeanProduct beanProduct=null;
		for (Iterator<BeanProduct> iterator = this.getListProductsPDV().iterator(); iterator.hasNext();) {
			beanProduct = (BeanProduct) iterator.next();
			if(beanProduct.isControlar_SNGPC()==true) {
				return true;		
			}
		}
		return false;
	}
	
	/**
	 * Compares each product id with the company's configured delivery product id. getInt throws if
	 * the company JSON lacks cfg_dlry_id_est120.
	 */
	public boolean isItemDeliveryAdded() {
		BeanProduct beanProduct=null;
		ConfigurationApp config = ConfigurationApp.getInstance();
		for (Iterator<BeanProduct> iterator = this.getListProductsPDV().iterator(); iterator.hasNext();) {
			beanProduct = (BeanProduct) iterator.next();
			if(beanProduct.getId_est120()==config.getJsonCompany().getInt("cfg_dlry_id_est120")) {
				return true;		
			}
		}
		return false;
	}

	/**
	 * Products, selected payments and the generated-file list are emptied. The selected list is
	 * then rebuilt from the app list's group-1 defaults. valor_troco, the app payment list, the
	 * guard keys and the PBM service are left as they are.
	 */
	public void clearAllControllers() {
		this.listPaymentsSelected.clear();
		this.listProductPDV.clear();
		ConfigurationApp.getInstance().getListFilesGeneratedSale().clear();
		this.initDefaultPayments();

		this.setProtocol_Prescription("");
		this.setCPF_CNPJ_Sale("");
		this.setJsonPreSaleReadFromServer(null);
		this.setId_pre_sale("");
		this.setCustomerSelected(null);
		this.setBeanCustomerDelivery(null);
		this.beanProductSelected=null;
	}
	
	/**
	 * Also empties the app payment list, so the next initDefaultPayments has no payment forms to
	 * select until addPaymentApp fills it again.
	 */
	public void initAllRecordsForLogoff() {
		this.clearAllControllers();
		this.listPaymentsApp.clear();
	}
	
	/**
	 * Linear scan of the selected payments by id_fin134; it stops at the first match.
	 */
	public boolean isPaymentSelected(int id_fin134) { 
		boolean exists = false;
		for (Iterator<BeanPayment> iterator = this.getListPaymentsSelected().iterator(); iterator.hasNext();) {
			BeanPayment beanPayment = (BeanPayment) iterator.next();
			if(beanPayment.getId_fin134()==id_fin134) { 
				exists=true;
				break;
			}
		}
		return exists;
	}
	
	/**
	 * Returns the first app payment with this id, or null when none matches.
	 */
	public BeanPayment getPaymentAppById(int id_fin134) {
		BeanPayment beanPayment = null;
		for (Iterator<BeanPayment> iterator = this.getListPaymentsApp().iterator(); iterator.hasNext();) {
			BeanPayment beanPaymentResult = (BeanPayment) iterator.next();
			if(beanPaymentResult.getId_fin134()==id_fin134) { 
				beanPayment = beanPaymentResult;
				break;
			}
		}
		return beanPayment;
	}
	
	/**
	 * True if any selected payment belongs to the given form group.
	 */
	public boolean isPaymentSelectedByGroup(int formGroup) { 
		boolean exists = false;
		for (Iterator<BeanPayment> iterator = this.getListPaymentsSelected().iterator(); iterator.hasNext();) {
			BeanPayment beanPayment = (BeanPayment) iterator.next();
			if(beanPayment.getFormGroup()==formGroup) { 
				exists=true;
				break;
			}
		}
		return exists;
	}


	public BeanCustomerDelivery getBeanCustomerDelivery() {
		return beanCustomerDeliverySelected;
	}

	public void setBeanCustomerDelivery(BeanCustomerDelivery beanCustomerDeliverySelected) {
		this.beanCustomerDeliverySelected = beanCustomerDeliverySelected;
	}

	public BeanCustomer getCustomerSelected() {
		return beanCustomerSelected;
	}

	public void setCustomerSelected(BeanCustomer beanCustomerSelected) {
		this.beanCustomerSelected = beanCustomerSelected;
	}


	/**
	 * Lazy creation with no locking; every caller shares this one instance and all of its lists.
	 */
	public static ControllerDataPDV getInstance() { 
		
		if(singleton_ControllerData == null){ 
			singleton_ControllerData = new ControllerDataPDV();
		}
		return singleton_ControllerData ;
		
	}

	public BeanProduct getBeanProductSelected() {
		return beanProductSelected;
	}

	public void setBeanProductSelected(BeanProduct beanProductSelected) {
		this.beanProductSelected = beanProductSelected;
	}

	/**
	 * These getters return the live lists, not copies, so callers that change them change the sale
	 * state directly.
	 */
	public  List<BeanProduct> getListProductsPDV () { 
		return this.listProductPDV;
	}
	
	public List<BeanPayment> getListPaymentsSelected () { 
		return this.listPaymentsSelected;
	}
	
	public List<BeanPayment> getListPaymentsApp () { 
		return this.listPaymentsApp;
	}
	
	/**
	 * Clears the selection, then resets the fixed flag, specific process, accord permission and
	 * value on every app payment. Those in form group 1 are added back as selected, and the same
	 * objects are shared by both lists.
	 */
	public void initDefaultPayments() { 
		BeanPayment beanPayment= null;
		this.listPaymentsSelected.clear();
		for (Iterator<BeanPayment> iterator = this.getListPaymentsApp().iterator(); iterator.hasNext();) {
			beanPayment = (BeanPayment) iterator.next();
			beanPayment.setFixOnSale(false);
			beanPayment.setSpecificProcess(0);
			beanPayment.setAllowed_By_Accord_Config(true);
			beanPayment.setBd_Value(BigDecimal.ZERO);
			if(ControllerDataPDV.getInstance().isPaymentSelected( beanPayment.getId_fin134() )==true ) { 
				ControllerDataPDV.getInstance().setPaymentToSelected(beanPayment);
			}
			if(beanPayment.getFormGroup()==1) { // adiciona por padrão as formas de pagamento do grupo 1
				this.addPaymentSelected(beanPayment);
			}
		}
	}
	
	/**
	 * Action 1 allows and action 2 disallows every app payment under the accord configuration.
	 * Each updated object then replaces the selected payment with the same id, if there is one.
	 * Any other action changes nothing.
	 */
	public void initDefaultSpecificPaymentsConfig(int action) { 
		BeanPayment beanPayment= null;
		for (Iterator<BeanPayment> iterator = this.getListPaymentsApp().iterator(); iterator.hasNext();) {
			beanPayment = (BeanPayment) iterator.next();
			switch(action) { 
				case 1: // habilitar todas as formas de pagametnos permitidas pelo acordo
					beanPayment.setAllowed_By_Accord_Config(true);
					this.setPaymentToSelected(beanPayment);
					break;
				case 2: // desabilitar todas as formas de pagametnos permitidas pelo acordo
					beanPayment.setAllowed_By_Accord_Config(false);
					this.setPaymentToSelected(beanPayment);
					break;
			}
		}
	}
	
	/**
	 * Matches the stored sequenceView, not the list position; it returns the first match or null.
	 */
	public BeanProduct getProductBySequency(int seq) {
		BeanProduct beanProduct=null;
		for (Iterator<BeanProduct> iterator = this.getListProductsPDV().iterator(); iterator.hasNext();) {
			beanProduct = (BeanProduct) iterator.next();
			if(beanProduct.getSequenceView()==seq){
				return beanProduct;
			}
		}
		return null;
	}
	
	public BeanProduct getProductById(int id_120) {
		BeanProduct beanProduct=null;
		for (Iterator<BeanProduct> iterator = this.getListProductsPDV().iterator(); iterator.hasNext();) {
			beanProduct = (BeanProduct) iterator.next();
			if(beanProduct.getId_est120()==id_120){
				return beanProduct;
			}
		}
		return null;
	}
	
	/**
	 * The GTIN comparison ignores letter case; it returns the first match or null.
	 */
	public BeanProduct getProductByGTIN(String gtin) {
		BeanProduct beanProduct=null;
		for (Iterator<BeanProduct> iterator = this.getListProductsPDV().iterator(); iterator.hasNext();) {
			beanProduct = (BeanProduct) iterator.next();
			if(beanProduct.getGTIN_EAN().equalsIgnoreCase(gtin)) {
				return beanProduct;
			}
		}
		return null;
	}

	/**
	 * idx is a list position, and an index out of range throws. When b is true, a suspect record
	 * is written before the removal, while the product can still be read. The products that remain
	 * keep their sequence numbers.
	 */
	public void removeItemForSale(int idx,String msg_suspect,boolean b) {
		if( b == true ) { 
			this.addRemoveItemToSuspectList(this.listProductPDV.get(idx),msg_suspect);
		}
		this.listProductPDV.remove(idx);
	}
	
	/**
	 * Writes one suspect record per product in the sale and removes none of them.
	 */
	public void generateJsonSuspectListItens(String msg_suspect) {
		BeanProduct beanProduct=null;
		int total = this.getListProductsPDV().size();
		for (int i=0; i < total ; i++ ) { 
			beanProduct = this.getListProductsPDV().get(i);
			this.addRemoveItemToSuspectList(beanProduct,msg_suspect);
		}
	}
	
	/**
	 * Each failure, including a missing session or company key, is printed and swallowed, so
	 * callers carry on even when no file was written.
	 */
	public void addRemoveItemToSuspectList(BeanProduct beanProduct,String msg_suspect) {
		try {
			Calendar calendar = Calendar.getInstance();
			ConfigurationApp config = ConfigurationApp.getInstance();
			BeanUtilPDV beanUtil = new BeanUtilPDV();
			JsonObjectBuilder jsonSuspect = Json.createObjectBuilder();
			jsonSuspect.add("tipo_json", "10_suspect_remove_item_pdv");
			jsonSuspect.add("ver", "1.0.0");
			jsonSuspect.add("motivo", msg_suspect);
			jsonSuspect.add("id_est120", beanProduct.getId_est120());
			jsonSuspect.add("id_cfg104", config.getSessionLogged().getInt("id_cfg104") );
			jsonSuspect.add("id_cfg100", config.getJsonCompany().getInt("id_cfg100"));
			jsonSuspect.add("id_cfg113", config.getJsonCompany().getString("id_cfg113"));
			jsonSuspect.add("qtd", beanProduct.getQtdeSale());
			jsonSuspect.add("dh_evento", beanUtil.formatDateTimeToStr(calendar.getTime()));
			
			jsonSuspect.add("d_item", beanProduct.getDescription()+" "+beanProduct.getApresentation());
			// The user discount wins when it is above zero. For example, app 10 and user 0 records
			// 10, while app 10 and user 15 records 15.
			double percentDesc = beanProduct.getPercentDiscountApp();
			if (  beanProduct.getPercentDiscountUser()>0 ) { 
				percentDesc = beanProduct.getPercentDiscountUser();
			}
			jsonSuspect.add("p_desc", percentDesc);
			

			// The file name joins the company id, the product id and a random part. This lets
			// several records for the same product sit side by side in the submit folder.
			beanUtil.saveStrToFile(jsonSuspect.build().toString(), 
									  config.getFullPath("json_submit")+
									  "10_suspect_remove_item_"+
									  config.getJsonCompany().getInt("id_cfg100")+
									  "_"+beanProduct.getId_est120()+"_"+beanUtil.getRandomFile()+".json");
		}catch (Exception e) {
			System.out.println("Falha em addRemoveItemToSuspectList - "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the given list itself, so later changes to the caller's list change the sale.
	 * Sequence numbers are kept as they are.
	 */
	public void setFullListProductsPDV (List<BeanProduct> listProductPDV1) {
		this.listProductPDV = listProductPDV1;
	}
	
	/**
	 * A negative idx appends and sets sequenceView to the size before the add. For example, with
	 * three items the new one gets 3. A non-negative idx replaces that slot and leaves the new
	 * bean's sequence unchanged.
	 */
	public void addItemToSale (BeanProduct productBean,int idx) {  
		if (idx<0) { 
			productBean.setSequenceView(this.listProductPDV.size());
			this.listProductPDV.add(productBean);
		}else{ 
			this.listProductPDV.set(idx, productBean);
		}
	}
	
	/**
	 * Neither add method checks for duplicates; the same payment can be listed twice.
	 */
	public void addPaymentApp (BeanPayment beanBean) {  
		this.listPaymentsApp.add(beanBean);
	}
	
	public void addPaymentSelected (BeanPayment beanBean) {
		this.listPaymentsSelected.add(beanBean);
	}
	
	public void clearPaymentSelected(){ 
		this.listPaymentsSelected.clear();
	}
	
	
	/**
	 * Reads the customer from the car110 object. Accords and dependents come from numbered keys
	 * starting at 1, and reading stops at the first missing number, so a gap hides later entries.
	 * Numeric strings such as dia_vcto, limite and prazo_vcto are parsed, and a bad value throws
	 * NumberFormatException to the caller.
	 */
	public BeanCustomer parserJsonToBeanCustomer(JsonObject jsonBean) throws Exception { 
		BeanUtilPDV 		beanUtil = new BeanUtilPDV();
		BeanCustomer  		beanCustomer = new BeanCustomer();

		beanCustomer.setId_car110( jsonBean.getJsonObject("car110").getInt("id_car110") );
		beanCustomer.setSelectedAccord(null);
		beanCustomer.setName_Customer( jsonBean.getJsonObject("car110").getString("nome") );
		beanCustomer.setE_mail( jsonBean.getJsonObject("car110").getString("email") );
		beanCustomer.setFone( jsonBean.getJsonObject("car110").getString("tel_1") );
		beanCustomer.setSituacao(jsonBean.getJsonObject("car110").getInt("situacao"));
		beanCustomer.setSituacao_fin(jsonBean.getJsonObject("car110").getInt("situacao_fin"));
		beanCustomer.setCPF( jsonBean.getJsonObject("car110").getString("cnpj_cpf") );
		beanCustomer.setDocumento_Orgao( jsonBean.getJsonObject("car110").getString("doc_orgao") );
		beanCustomer.setDocumento_NR( jsonBean.getJsonObject("car110").getString("doc_nr") );
		beanCustomer.setCEP(jsonBean.getJsonObject("car110").getString("cep"));
		beanCustomer.setNum_endereco(jsonBean.getJsonObject("car110").getString("nr_end"));
		beanCustomer.setCompl_endereco(jsonBean.getJsonObject("car110").getString("compl_end"));
		beanCustomer.setDocumento_UF(jsonBean.getJsonObject("car110").getString("doc_uf"));
		
		beanCustomer.setSexo( jsonBean.getJsonObject("car110").getInt("sexo") ) ;
		beanCustomer.setNascimento( beanUtil.formatStrToDate(jsonBean.getJsonObject("car110").getString("dt_nascto") ));
		beanCustomer.setPhone_Number( jsonBean.getJsonObject("car110").getString("tel_1") );

		BeanCustomerAccord beanCustomerAccord=null;
		BeanCustomerDependents beanDependents=null;
		JsonObject jsonCar111=null;
		JsonObject jsonCar112=null;
		int idx=0;
		
		do {	
			idx+=1;
			// getJsonObject returns null for a missing key, and that null ends the loop.
			jsonCar111 =  jsonBean.getJsonObject("car111_conv_"+idx);
			if(jsonCar111==null) {
				break;
			}
			beanCustomerAccord = new BeanCustomerAccord();
			beanCustomerAccord.setDia_vcto( Integer.parseInt(jsonCar111.getString("dia_vcto")) );
			beanCustomerAccord.setFantasia( jsonCar111.getString("fant") );
			beanCustomerAccord.setId_car105( jsonCar111.getInt("id_car105")  );
			beanCustomerAccord.setId_car100( jsonCar111.getInt("id_car100") );
			beanCustomerAccord.setLimite( Double.parseDouble(jsonCar111.getString("limite"))  );
			beanCustomerAccord.setIsentar_Delivery( (jsonCar111.getInt("isentar_delivery") == 1 ));
			beanCustomerAccord.setSituacao( jsonCar111.getInt("situacao")  );
			beanCustomerAccord.setSituacao_fin( jsonCar111.getInt("situacao_fin")  );
			beanCustomerAccord.setMatricula( jsonCar111.getString("matric") );
			beanCustomerAccord.setIds_fin134(jsonCar111.getString("ids_fin134"));
			beanCustomerAccord.setPrazo_vcto(Integer.parseInt(jsonCar111.getString("prazo_vcto")));
			beanCustomer.addAccord(beanCustomerAccord);
		}while(1==1);
		idx=0;
		do {	
			idx+=1;
			jsonCar112 =  jsonBean.getJsonObject("car112_dep_"+idx);
			if(jsonCar112==null) {
				break;
			}
			beanDependents = new BeanCustomerDependents();	
			beanDependents.setId_car112(jsonCar112.getInt("id_car112"));
			beanDependents.setName(jsonCar112.getString("nome"));
			beanDependents.setLevel_parent(jsonCar112.getString("d_gr_parent"));
			beanDependents.setdBirth(beanUtil.formatStrToDate(jsonCar112.getString("dt_nascto")));
			beanCustomer.addDependents(beanDependents);
		}while(1==1);
				
		return beanCustomer ; 
	}
	
	/**
	 * Builds a product from the est120 object. Overrides from jsonObjectArgs are applied in order:
	 * external unit price, delivery fee, recipe-data flags, and finally external discount. Each
	 * control flag that ends up true also turns on its matching pending-info flag.
	 */
	public BeanProduct parserJsonToBeanProduct(JsonObject jsonProdutos, JsonObject jsonObjectArgs) throws Exception { 
		JsonObject jsonLote=null;
		JsonObject jsonNCM_Infos=null;
		JsonReader jsonReader=null;
		JsonArray  jsonArrayDescuptSell=null;
		
		BeanUtilPDV beanUtil = new BeanUtilPDV();
		ConfigurationApp config = ConfigurationApp.getInstance();
		BeanProduct   produto = new BeanProduct();
		BeanProductLot   beanLote=null;
		
		produto.setJsonArgsFilterInitial( jsonObjectArgs );
		produto.setApresentation( jsonProdutos.getJsonObject("est120").getString("apres") );
		produto.setDescription( jsonProdutos.getJsonObject("est120").getString("descr") );
		produto.setCEST( jsonProdutos.getJsonObject("est120").getString("cest_ncm") );
		produto.setGTIN_EAN( jsonProdutos.getJsonObject("est120").getString("gtin_prim")  );
		produto.setGTIN_EAN_informed( jsonProdutos.getJsonObject("est120").getString("gtin_prim")  );
		// jsonObjectArgs must contain id_est125, because getString throws when it is missing. A
		// non-empty value replaces the informed GTIN.
		if (!beanUtil.isStringNullOrEmpty(jsonObjectArgs.getString("id_est125") )){
			produto.setGTIN_EAN_informed( jsonObjectArgs.getString("id_est125")); 
		}
		produto.setCST( jsonProdutos.getJsonObject("est120").getInt("cst")   );
		produto.setId_est120( jsonProdutos.getJsonObject("est120").getInt("i_120") ); // id
		produto.setNCM( jsonProdutos.getJsonObject("est120").getString("i_100")   );
		produto.setManufacturer( jsonProdutos.getJsonObject("est120").getString("n_fab")  );
		produto.setOrigem( jsonProdutos.getJsonObject("est120").getInt("ori") ) ; 
		produto.setPermitNegativStoke( ( jsonProdutos.getJsonObject("est120").getInt("p_est_neg") == 1 ) );
		produto.setQtdeApres( jsonProdutos.getJsonObject("est120").getInt("q_apr"));
		produto.setQtdeSale(0);
		produto.setQtdeStoke(jsonProdutos.getJsonObject("est120").getInt("estoq"));
		produto.setSequenceView(-1);
		produto.setTotalTrib(0);
		produto.setUniMed( jsonProdutos.getJsonObject("est120").getString("u_med") );
		produto.setValueForSaleUnit( Double.parseDouble( jsonProdutos.getJsonObject("est120").getString("prc_vda") ) );
		produto.setValueMinimumForSaleUnit( Double.parseDouble( jsonProdutos.getJsonObject("est120").getString("prc_vda_min") ) );
		
		// Only the presence of ignorar_preco_unitario_pbm matters; its value is never read. When
		// the key is absent, the external price replaces both the sale price and the minimum
		// price.
		if(jsonObjectArgs.containsKey("vlr_unit_external")) { // caso venha valor externo, força o valor unitario
			int forceValueFordiscount = 0;
			if(jsonObjectArgs.containsKey("ignorar_preco_unitario_pbm")) { // ignora o valor unitario externo e mantém o valor do banco
				forceValueFordiscount = 1;
			}
			if ( forceValueFordiscount == 0 ){ 
				produto.setValueForSaleUnit(jsonObjectArgs.getJsonNumber("vlr_unit_external").doubleValue() );
				produto.setValueMinimumForSaleUnit(jsonObjectArgs.getJsonNumber("vlr_unit_external").doubleValue() );
			}
		}
		
		// For the configured delivery product, a chosen delivery with a fee above zero sets both
		// prices to that fee. A fee of zero keeps the database price.
		if( produto.getId_est120() == config.getJsonCompany().getInt("cfg_dlry_id_est120") && 
			this.getInstance().getBeanCustomerDelivery()!=null ) {
			if (this.getInstance().getBeanCustomerDelivery().getValorTaxa() > 0 ) {
				produto.setValueForSaleUnit( this.getInstance().getBeanCustomerDelivery().getValorTaxa() );
				produto.setValueMinimumForSaleUnit( this.getInstance().getBeanCustomerDelivery().getValorTaxa() );
			}		
		}
		
		produto.setUso_Continuo(jsonProdutos.getJsonObject("est120").getInt("u_cont") == 1 );
		
		produto.setPendenciaInfoLotes(false);
		produto.setPendenciaInfoSNGPC(false);
		produto.setPendenciaInfoUsoContinuo(false);
		produto.setPendenciaInfoDadosBasicosReceita(false);
		
		// contr_lotes is required at the top level, while contr_sngpc is optional and defaults to
		// false.
		produto.setControlar_Lotes( jsonProdutos.getInt("contr_lotes") == 1 );
		produto.setControlar_SNGPC(false);
		produto.setControlar_DadosBasicosReceita(false);
		if (  jsonProdutos.containsKey("contr_sngpc") )  {
			produto.setControlar_SNGPC( jsonProdutos.getInt("contr_sngpc") == 1  );
		}
		// A PBM service whose index is 1 forces recipe-data control and continuous use on every
		// product parsed while it is active.
		if( ControllerDataPBM.getInstance().getInstanceServicePBM()!=null && 
			ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM()==1 ){ 
			produto.setControlar_DadosBasicosReceita( true );
			produto.setUso_Continuo( true );
		}
		
		if( jsonObjectArgs.containsKey("num_crm_external") ) {  
			produto.setControlar_DadosBasicosReceita( true );
		} 
		// The pending flags were all set to false above, so only the controls turned on here leave
		// a pending item.
		if (produto.isUso_Continuo()==true) { 
			produto.setPendenciaInfoUsoContinuo(true);
		} 
		
		if (produto.isControlar_Lotes()==true) { 
			produto.setPendenciaInfoLotes(true);
		} 
		
		if (produto.isControlar_SNGPC()==true) { 
			produto.setPendenciaInfoSNGPC(true);
		}
		
		if (produto.isControlar_DadosBasicosReceita()==true) { 
			produto.setPendenciaInfoDadosBasicosReceita(true);
		}
		if (jsonProdutos.containsKey("est109")) { 
			produto.setSngpc_Cor_Receita( jsonProdutos.getJsonObject("est109").getInt("cor_receita"));
			produto.setSngpc_Dias_Validade_Receita( jsonProdutos.getJsonObject("est109").getInt("val_receita"));
		}
		
		produto.setLinkCrossSelling(false);
		if(jsonProdutos.getJsonObject("est120").containsKey("is_v_cross")) { 
			produto.setLinkCrossSelling( jsonProdutos.getJsonObject("est120").getInt("is_v_cross") == 1 );
		}
		
		// Lots are read from est124_1, est124_2 and so on until the first missing key. Each lot
		// starts with a sold quantity of zero.
		int idx=0;
		do { 
			idx+=1;
			jsonLote =  jsonProdutos.getJsonObject("est124_"+idx);
			if (jsonLote==null)  break;
			
			beanLote = new BeanProductLot();
			beanLote.setId_est124(jsonLote.getString("id_est124"));
			beanLote.setLote(jsonLote.getString("lote"));
			beanLote.setQtde_lote( Double.parseDouble( jsonLote.getString("qtd")));
			beanLote.setQtde_sale(0);
			beanLote.setValidade(beanUtil.formatStrToDate(jsonLote.getString("val")) );
			beanLote.setFabricacao(beanUtil.formatStrToDate(jsonLote.getString("fab")) );
			produto.addLot(beanLote);
		}while (1==1);
		
		// The NCM block key is built from i_100. Only the first entry of array_est101 is kept, and
		// an empty array throws.
		if (  jsonProdutos.containsKey("ncm_"+jsonProdutos.getJsonObject("est120").getString("i_100"))==true ) { 
			jsonNCM_Infos = jsonProdutos.getJsonObject("ncm_"+jsonProdutos.getJsonObject("est120").getString("i_100"));
			jsonNCM_Infos = jsonNCM_Infos.getJsonArray("array_est101").getJsonObject(0);
			produto.setJsonNCM_InfosTributes(jsonNCM_Infos);
		}
		// The discount applies only when its result is "+". json_desc_upsell may come as a real
		// JSON array or as a string holding one, and the string form is parsed into an array.
		if (  jsonProdutos.containsKey("descto") ) {
			if( jsonProdutos.getJsonObject("descto").getString("result").equalsIgnoreCase("+") ) {
				System.out.println("DESCONTO: "+jsonProdutos.toString());
				produto.setPercentDiscountApp( Double.parseDouble(jsonProdutos.getJsonObject("descto").getString("perc")) );
				
				if( jsonProdutos.getJsonObject("descto").containsKey("json_desc_upsell")) {
					if (jsonProdutos.getJsonObject("descto").get("json_desc_upsell") instanceof JsonArray) {
						jsonArrayDescuptSell = jsonProdutos.getJsonObject("descto").getJsonArray("json_desc_upsell");
					} else {
						jsonReader = Json.createReader(new StringReader(jsonProdutos.getJsonObject("descto").getString("json_desc_upsell")));
						jsonArrayDescuptSell = jsonReader.readArray();
						jsonReader.close();
					}
					produto.setArray_DesctoUpSelling(jsonArrayDescuptSell);
				}
			}
		}
		// The external discount replaces the app discount. With use_melhor_desconto_pro_cliente
		// present, the larger value wins. For example, app 10 with external 5 keeps 10, while
		// without the flag it becomes 5.
		if( jsonObjectArgs.containsKey("discount_external") ) { 
			double discExternal = Double.parseDouble(jsonObjectArgs.getString("discount_external"));
			if( jsonObjectArgs.containsKey("use_melhor_desconto_pro_cliente") ) { // mantém o maior desconto para o cliente
				if( discExternal < produto.getPercentDiscountApp()) {
					discExternal = produto.getPercentDiscountApp();
				}
			}			
			produto.setPercentDiscountApp(discExternal);
		}
		return produto;
	}
	
	
	/**
	 * Each product uses its user discount when above zero, otherwise its app discount. The net
	 * unit price from caluleLiquidValueFromPercentual is multiplied by the quantity. Each amount
	 * goes through new BigDecimal(double), so the total is not held to two decimal places; only
	 * the starting zero has scale 2.
	 */
	public BigDecimal getLiquidSumSale() {
		BigDecimal sumSale = new BigDecimal(0).setScale(2,RoundingMode.HALF_UP);
		BeanProduct   beanProduto=null;
		double priceSale=0;
		double percentApp=0;
		BeanUtilPDV beanUtilPDV = new BeanUtilPDV();

		for (Iterator<BeanProduct> iterator = this.getListProductsPDV().iterator(); iterator.hasNext();) {
			beanProduto = (BeanProduct) iterator.next();
			percentApp = beanProduto.getPercentDiscountApp();
			if(beanProduto.getPercentDiscountUser()>0){
				percentApp = beanProduto.getPercentDiscountUser();
			}
			priceSale = beanUtilPDV.caluleLiquidValueFromPercentual(percentApp,beanProduto.getValueForSaleUnit());
			priceSale = priceSale * beanProduto.getQtdeSale();
			sumSale = sumSale.add(new BigDecimal(priceSale)) ;
		}
		return sumSale;
	}
	
	/**
	 * Returns the first product in the sale that has a prescriber set, or null.
	 */
	public BeanProduct getFirstProductPrescritor() {
		BeanProduct beanProduto=null;
		for (int i=0;i<this.getListProductsPDV().size();i++ )  {
			beanProduto = this.getListProductsPDV().get(i);
			if(beanProduto.getSngpc_Prescritor()!=null) {
				return beanProduto;
			}
		}
		return null;
	}
	
	public String getId_pre_sale() {
		return id_pre_sale;
	}

	public void setId_pre_sale(String id_pre_sale) {
		this.id_pre_sale = id_pre_sale;
	}

	/**
	 * Returns the buyer fields of the first product whose buyer document is non-empty, with result
	 * "+". JsonObjectBuilder.add throws on a null value, so that product's name, issuing body and
	 * UF must be set. With no such product, only result "-" is returned.
	 */
	public JsonObject getFirstBuyerSNGPCOthers() {
		JsonObjectBuilder jsonBuyer= Json.createObjectBuilder();
		BeanProduct beanProduto=null;
		for (int i=0;i<this.getListProductsPDV().size();i++ )  {
			beanProduto = this.getListProductsPDV().get(i);
			if(beanProduto.getSngpc_Compr_Docto()!=null && beanProduto.getSngpc_Compr_Docto().length()>0) {
				jsonBuyer.add("doc", beanProduto.getSngpc_Compr_Docto());
				jsonBuyer.add("name", beanProduto.getSngpc_Compr_Nome());
				jsonBuyer.add("org", beanProduto.getSngpc_Compr_Orgao_Exp());
				jsonBuyer.add("uf", beanProduto.getSngpc_Compr_UF());
				
				jsonBuyer.add("result","+");
				return jsonBuyer.build();
			}
		}
		jsonBuyer.add("result","-");
		return jsonBuyer.build();
	}
}
