/*
 * Checks the offline contingency rules directly on the local database engine, without any screen.
 * Before either test, setup loads the application configuration file and the company JSON from
 * disk. The session test passes a CreateSession reply to the contingency validator with a right
 * and a wrong CPF, a wrong password, and a reply missing its CPF. The discount test fills the
 * shared sale with five items and recomputes the per-item discounts as a customer, a cash payment
 * and an agreement are added in turn.
 */
package br.com.quabeto.pdv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.dalsano.testes.ApoioProgramas;
import br.com.quabeto.pdv.beans.BeanCustomer;
import br.com.quabeto.pdv.beans.BeanCustomerAccord;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.ConfigurationApp;

/** Regras da contingencia QuabeTo: sessao guardada do ultimo login on-line e descontos da base local (cfg_140_local). */
public class RegrasOffLineTest {

    @BeforeAll
    static void preparar() throws Exception {
        PdvOffLine.prepararMaquina();
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        cfg.loadConfigurationFile("/quabeto/app/app_configs.cfg");
        // The company JSON comes through executeLoadJson, the same loader whose missing-file
        // result the session test checks.
        cfg.setJsonCompanyLoaded(CommLocalDB.getInstance().executeLoadJson(new File("/quabeto/app/live_configs/company.json")));
    }

    @Test
    public void sessaoDeContingenciaConfereCpfESenhaDoUltimoLogin() throws Exception {
        // session.json e a resposta do CreateSession: cpf e md5 da senha criptografados
        JsonObject sessao = ApoioProgramas.post("/001_Session/CreateSession?app_filial=1&app_user=12345678909&app_pass=1234"
                + "&app_id_machine=1&only_autentic=S&app_id_node=quabeto", Json.createObjectBuilder().build());
        CommLocalDB db = CommLocalDB.getInstance();
        // A result of "+" marks a valid session; the two failing cases below are told apart only
        // by their msg text.
        assertEquals("+", db.validateContingencySession("12345678909", "1234", sessao).getString("result"));
        assertEquals("O CPF informado inexiste no session CONTINGENCIA",
                db.validateContingencySession("98765432100", "4321", sessao).getString("msg"));
        assertEquals("A senha informada na CONTINGÊNCIA difere da última senha que acessou com sucesso",
                db.validateContingencySession("12345678909", "4321", sessao).getString("msg"));
        // A session that holds only the password makes the validator fail inside; the msg only has
        // to start with the method's name.
        JsonObject semCpf = Json.createObjectBuilder().add("pass", sessao.getString("pass")).build();
        assertTrue(db.validateContingencySession("12345678909", "1234", semCpf).getString("msg").startsWith("Falha em validateContingencySession"));
        // A missing file comes back as a result of "-" rather than as an exception.
        assertEquals("-", db.executeLoadJson(new File("/quabeto/app/live_configs/nao_existe.json")).getString("result"));
    }

    /**
     * Builds a sale item with only its stock id and quantity set.
     */
    static BeanProduct item(int idEst120, int qtde) {
        BeanProduct p = new BeanProduct();
        p.setId_est120(idEst120);
        p.setQtdeSale(qtde);
        return p;
    }

    /** Percentual de cada item da venda ("I" quando nenhuma regra vale para ele). */
    static void percentuais(JsonObject r, String... esperados) {
        // Items are read as prd_1, prd_2 and so on, in the order they were added; when result is
        // "+" the perc string is compared, otherwise the result code itself, so "I" stands for an
        // item no rule covers.
        for (int n = 1; n <= esperados.length; n++) {
            JsonObject p = r.getJsonObject("prd_" + n);
            assertEquals(esperados[n - 1], p.getString("result").equals("+") ? p.getString("perc") : p.getString("result"), "item " + n);
        }
    }

    @Test
    public void descontosDaBaseLocalPorClienteConvenioModalidadeEQuantidade() throws Exception {
        ControllerDataPDV venda = ControllerDataPDV.getInstance();
        venda.getListProductsPDV().add(item(102, 1)); // PARACETAMOL: grupo GENERICOS 10%, cliente 1001 20%
        venda.getListProductsPDV().add(item(108, 2)); // DORFLEX: 5%, leve 2 = 10%, 3 ou mais = 15%
        venda.getListProductsPDV().add(item(106, 1)); // HIDRATANTE: so promocao vencida
        venda.getListProductsPDV().add(item(105, 1)); // PROTETOR: 8% pago em dinheiro (grupo 1)
        venda.getListProductsPDV().add(item(101, 3)); // DIPIRONA: GENERICOS 10%, convenio 1 15%

        JsonObject r = CommLocalDB.getInstance().calculate_Discount_ItemArray();
        assertEquals("+", r.getString("result"), r.toString());
        // With no customer or payment, the first and last items get the 10% group rate and DORFLEX
        // at quantity 2 its 10% two-unit rate.
        percentuais(r, "10.00", "10.00", "I", "I", "10.00");

        BeanCustomer cliente = new BeanCustomer();
        cliente.setId_car110(1001);
        venda.setCustomerSelected(cliente);
        // Raising DORFLEX to 3 moves it into the 15% tier.
        venda.getListProductsPDV().get(1).setQtdeSale(3);
        BeanPayment dinheiro = new BeanPayment();
        dinheiro.setId_fin134(1);
        dinheiro.setFormGroup(1);
        venda.addPaymentSelected(dinheiro);
        r = CommLocalDB.getInstance().calculate_Discount_ItemArray();
        // Customer 1001 lifts PARACETAMOL to 20%, and the cash payment in group 1 gives PROTETOR
        // 8%; HIDRATANTE still has no rule.
        percentuais(r, "20.00", "15.00", "I", "8.00", "10.00");

        BeanCustomerAccord convenio = new BeanCustomerAccord();
        convenio.setId_car105(1);
        convenio.setId_car100(1);
        cliente.setSelectedAccord(convenio);
        r = CommLocalDB.getInstance().calculate_Discount_ItemArray();
        // With agreement 1, the last three items show 15%, including HIDRATANTE, which had no rule
        // before; the 20% and 15% from the customer and the quantity stay.
        percentuais(r, "20.00", "15.00", "15.00", "15.00", "15.00");
    }
}
