/*
 * Exercises BeanCalcularTributos.getImposto on one product and a fixed tax configuration. It
 * marshals each returned Imposto to NFe XML and checks fragments of that text, then checks the
 * running totals from getSumNFe and getValorTotalTrib. Every test builds its own calculator,
 * because the totals accumulate across getImposto calls on one instance, and the CST 00 plus CST
 * 60 test relies on that.
 */
package br.com.dalsano.calculos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.applive.nfe.engine.XmlNfeUtil;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto;
import java.util.Map;
import javax.json.Json;
import javax.json.JsonObject;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import org.junit.jupiter.api.Test;

class BeanCalcularTributosTest {

    /**
     * Origin 0 is what every expected fragment shows as <orig>0</orig>.
     */
    private static final JsonObject PRODUTO = Json.createObjectBuilder().add("descricao", "DIPIRONA 500MG").add("origem", 0).build();

    /**
     * Only the ICMS CST, the FCP percentage and the PIS and COFINS CSTs vary; everything else is
     * fixed. So every expected value below derives from ICMS 18%, PIS 1.65, COFINS 7.60 and
     * ind_ibpt 10, which matches vTotTrib being 10% of the item base.
     */
    private static JsonObject tributos(String icmsCst, String fcp, String pisCst, String cofinsCst) {
        return Json.createObjectBuilder().add("id_est101", "1").add("id_est100", "1").add("id_cfg112", "1").add("uf", "SP")
                .add("c_benef", "").add("p_trib", "0").add("mod_bc", 3).add("mod_bc_st", 4).add("ind_ibpt", "10")
                .add("icms_cst", icmsCst).add("icms_aliq", "18").add("icms_aliq_red", "0").add("icms_aliq_st", "0")
                .add("icms_valor_pauta", "0").add("icms_mva", "0").add("icms_aliq_red_st", "0").add("icms_fcp", fcp)
                .add("icms_perc_credito", "0").add("pis_cst", pisCst).add("pis_aliq", "1.65").add("cofins_cst", cofinsCst)
                .add("cofins_aliq", "7.60").add("ipi_cst", "").add("ipi_cod_enq", "").add("ipi_aliq", "0").build();
    }

    /** O bloco <imposto> como vai no XML da NFC-e. */
    private static String xml(Imposto imposto) throws Exception {
        // The JAXBElement names the marshalled Imposto imposto in the NFe namespace, so the
        // asserted fragments are compared against the text that getImposto's result turns into.
        return XmlNfeUtil.objectToXml(new JAXBElement<Imposto>(
                new QName("http://www.portalfiscal.inf.br/nfe", "imposto"), Imposto.class, imposto));
    }

    @Test
    void simplesCsosn102ComPisCofinsAliquotaEDesconto() throws Exception {
        BeanCalcularTributos calculo = new BeanCalcularTributos();
        // 2 x 10,00 com 10% de desconto: base 18,00
        String xml = xml(calculo.getImposto(tributos("102", "0", "01", "01"), PRODUTO, 10, 2, 10.0, true));

        // PIS is 18.00 x 1.65% = 0.297, rounded to 0.30, and COFINS is 18.00 x 7.60% = 1.368,
        // rounded to 1.37. CSOSN 102 carries no ICMS value, only origin and code. The XML is
        // passed as the message so a failure prints it whole.
        assertTrue(xml.contains("<vTotTrib>1.80</vTotTrib><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS>"
                + "<PIS><PISAliq><CST>01</CST><vBC>18.00</vBC><pPIS>1.65</pPIS><vPIS>0.30</vPIS></PISAliq></PIS>"
                + "<COFINS><COFINSAliq><CST>01</CST><vBC>18.00</vBC><pCOFINS>7.60</pCOFINS><vCOFINS>1.37</vCOFINS></COFINSAliq></COFINS>"), xml);
        // With a single item, the totals equal that item's rounded values.
        Map<String, Double> soma = calculo.getSumNFe();
        assertEquals(0.30, soma.get("VPIS"), 0.001);
        assertEquals(1.37, soma.get("VCOFINS"), 0.001);
        assertEquals(1.80, soma.get("vTotTrib"), 0.001);
        assertEquals(1.80, calculo.getValorTotalTrib(), 0.001);
    }

    @Test
    void simplesCsosn500ComPisCofinsNaoTributados() throws Exception {
        BeanCalcularTributos calculo = new BeanCalcularTributos();
        // Argument order, as the first test's comment shows, is discount percent, quantity and
        // unit price, then a flag that is true in every test except the NF-e one.
        String xml = xml(calculo.getImposto(tributos("500", "0", "04", "06"), PRODUTO, 0, 1, 10.0, true));

        // CSOSN 500 still reports the effective ICMS: base 10.00 with no reduction gives 10.00 x
        // 18% = 1.80.
        assertTrue(xml.contains("<ICMSSN500><orig>0</orig><CSOSN>500</CSOSN><pRedBCEfet>0</pRedBCEfet><vBCEfet>10.00</vBCEfet>"
                + "<pICMSEfet>18</pICMSEfet><vICMSEfet>1.80</vICMSEfet></ICMSSN500>"), xml);
        // PIS CST 04 and COFINS CST 06 produce the non-taxed groups holding only the CST, and
        // nothing is added to the VPIS total.
        assertTrue(xml.contains("<PIS><PISNT><CST>04</CST></PISNT></PIS><COFINS><COFINSNT><CST>06</CST></COFINSNT></COFINS>"), xml);
        assertFalse(calculo.getSumNFe().containsKey("VPIS"));
    }

    @Test
    void regimeNormalCst00E60SomamOsTotaisDosItens() throws Exception {
        // One calculator handles both items, so the totals below are the sum of two getImposto
        // calls.
        BeanCalcularTributos calculo = new BeanCalcularTributos();
        String xml00 = xml(calculo.getImposto(tributos("00", "2", "01", "01"), PRODUTO, 0, 1, 10.0, true));
        String xml60 = xml(calculo.getImposto(tributos("60", "2", "01", "01"), PRODUTO, 0, 1, 10.0, true));

        assertTrue(xml00.contains("<ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>10.00</vBC><pICMS>18</pICMS>"
                + "<vICMS>1.80</vICMS><pFCP>2</pFCP><vFCP>0.20</vFCP></ICMS00>"), xml00);
        // On CST 60 the FCP percentage goes to the retained-ST fields: 10.00 x 2% = 0.20.
        assertTrue(xml60.contains("<ICMS60><orig>0</orig><CST>60</CST>"), xml60);
        assertTrue(xml60.contains("<pFCPSTRet>2</pFCPSTRet><vFCPSTRet>0.20</vFCPSTRet>"), xml60);
        Map<String, Double> soma = calculo.getSumNFe();
        // VBC and VICMS come from the CST 00 item alone (10.00 and 1.80); the CST 60 item adds
        // nothing to them.
        assertEquals(10.0, soma.get("VBC"), 0.001);
        assertEquals(1.80, soma.get("VICMS"), 0.001);
        assertEquals(0.20, soma.get("VFCP"), 0.001);
        assertEquals(0.20, soma.get("VFCPSTRet"), 0.001);
        // Each item's PIS is 10.00 x 1.65% = 0.165, rounded to 0.17. The total is 0.17 + 0.17 =
        // 0.34, not 0.33, and vTotTrib is 1.00 + 1.00.
        assertEquals(0.34, soma.get("VPIS"), 0.001);
        assertEquals(2.00, soma.get("vTotTrib"), 0.001);
    }

    @Test
    void cst40DesoneraOIcmsDoItemENaoSeuValor() throws Exception {
        BeanCalcularTributos calculo = new BeanCalcularTributos();
        String xml = xml(calculo.getImposto(tributos("40", "0", "01", "01"), PRODUTO, 0, 1, 10.0, true));

        // CST 40 reports the 10.00 x 18% = 1.80 as vICMSDeson with reason 9, and that amount is
        // summed under VICMSDeson.
        assertTrue(xml.contains("<vICMSDeson>1.80</vICMSDeson><motDesICMS>9</motDesICMS></ICMS40>"), xml);
        assertEquals(1.80, calculo.getSumNFe().get("VICMSDeson"), 0.001);
    }

    @Test
    void nfeCst10UsaModalidadeDaBaseSTEPisCofinsCst03EmReaisPorUnidade() throws Exception {
        BeanCalcularTributos calculo = new BeanCalcularTributos();
        // Quantity 2 with false as the last argument; this is the only test that passes false.
        String xml = xml(calculo.getImposto(tributos("10", "0", "03", "03"), PRODUTO, 0, 2, 10.0, false));

        // CST 10 takes its ST base modality from mod_bc_st (4), not mod_bc (3).
        assertTrue(xml.contains("<modBCST>4</modBCST>"), xml);
        // With PIS and COFINS CST 03, the rates act as reais per unit and the quantity is the
        // base: 2 x 1.65 = 3.30 and 2 x 7.60 = 15.20.
        assertTrue(xml.contains("<PISQtde><CST>03</CST><qBCProd>2.0000</qBCProd><vAliqProd>1.65</vAliqProd><vPIS>3.30</vPIS></PISQtde>"), xml);
        assertTrue(xml.contains("<COFINSQtde><CST>03</CST><qBCProd>2.0000</qBCProd><vAliqProd>7.60</vAliqProd><vCOFINS>15.20</vCOFINS></COFINSQtde>"), xml);
    }

    @Test
    void cstDesconhecidoFalhaECst99DePisECofinsVaiEmOutr() throws Exception {
        BeanCalcularTributos calculo = new BeanCalcularTributos();
        // getImposto does not handle ICMS CST 51, and the test expects an exception whose message
        // names that CST.
        Exception e = assertThrows(Exception.class,
                () -> calculo.getImposto(tributos("51", "0", "01", "01"), PRODUTO, 0, 1, 10.0, true));
        assertTrue(e.getMessage().contains("CST 51"), e.getMessage());

        // The same instance still computes after the failed call.
        String xml = xml(calculo.getImposto(tributos("102", "0", "99", "99"), PRODUTO, 0, 1, 10.0, true));
        // CST 99 goes into the Outr groups by quantity: 1 x 1.65 = 1.65. The rate is written to
        // four decimals here, instead of the two seen for CST 03.
        assertTrue(xml.contains("<PISOutr><CST>99</CST><qBCProd>1.0000</qBCProd><vAliqProd>1.6500</vAliqProd><vPIS>1.65</vPIS></PISOutr>"), xml);
        assertTrue(xml.contains("<COFINSOutr><CST>99</CST><qBCProd>1.0000</qBCProd><vAliqProd>7.6000</vAliqProd><vCOFINS>7.60</vCOFINS></COFINSOutr>"), xml);
    }
}
