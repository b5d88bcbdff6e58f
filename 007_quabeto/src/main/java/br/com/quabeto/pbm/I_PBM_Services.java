package br.com.quabeto.pbm;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.interfaces.I_BeansControllerData;
import br.com.quabeto.pdv.screens.ScreenPDV;

import javax.json.JsonObject;

/**
 * Contract for one PBM service. Each implementation also converts itself to and from JSON through
 * I_BeansControllerData.
 */
public interface I_PBM_Services extends I_BeansControllerData{
	
	/**
	 * Responsavel por toda regra de validação 
	 * antes de iniciar uma transação PBM. 
	 * E se terminar sem nenhum problema, ele deve
	 * inserir controllerData.setTransactionOpen(true)
	 */
	JsonObject allRightBeforeTransactionPBM();
	
	/**
	 * Index do menu, ou seja, -1 ele vai para o menu,
	 * se 0 ele para o index da primeira ação que ele será 
	 * inserido, ou seja, posterior ao menu. 
	 * Se zero outro valor a validação e realmente necessária. 
	 * 
	 * PS: Toda classe do serviço pbm deve enxergar qual é o 
	 * indice padrão da ação do serviço
	 */
	int getIndexPBM();
	
	/**
	 * Indica se o serviço PBM exige cliente cadastrado.
	 */
	boolean isRequireRegisteredCustomer(ControllerDataPDV controllerData);
	
	/**
	 * Esse metodo é responsavel por popular a classe 
	 * de controllerData.getTransactionPBM com os dados
	 * recebido na inicialização.  
	 */
	void initServicePBM(JsonObject pbmData, ScreenPDV screen);
	
	/**
	 * Responsavel por fazer a chamada ao servidor do PBM principal
	 * para capturar o json inicial para listar os produtos. 
	 */
	JsonObject requestTransactionPBM(JsonObject productsToSell);
	
	boolean showRequestTransactionPBM(JsonObject transacao);
	
	boolean allRightAfterShowRequestTransactionPBM(JsonObject transacao);
	
	boolean confirmTransactionPBMBeforePayments();
	
	JsonObject recalculeValuesAfterConfirmTransactionPBM(JsonObject jsonTotais);
	
	JsonObject confirmTransactionPBM(JsonObject jsonTotais);

	JsonObject finishTransactionPBM(JsonObject vendaPDV);
	
	JsonObject getLinesToPrintPBM();
	
	/*
	 Nem todos os serviçoes pbm necessita as duas modalidades que seria a de 
	 positiva ou negativa, ou seja, 
	 a venda e o cancelamento.
	 
	 -----------/-----/---------------------/--------
	 Positivo: 1 segundo o cliente acabou de comprar 
	 atualmente e vemos um cancelamento parcial, 
	 ou seja, ele vai cancelar alguns itens
	 ---------/-------------------/--------------------
	 Negativo: 2 segundo cliente fez a compra e vai 
	 simplemente cancelar tudo ou alguns itens. 
	 -------------------------------------------------
	*/
	void cancelFinishedTransactionPBM(JsonObject vendaPDV, ScreenPDV screenPDV);
	
	
	boolean isBlockTemporarilyRequestQuantity ();
	
	boolean isBlockAddNewItemsViaUser ();
	
	boolean isBlockTemporarilyRequestDiscount ();
	
	String getPBMName();
	
	@Override
	JsonObject beanToJson();
	
	@Override
	JsonObject jsonToBean(JsonObject json);
}
