/*
 * Turns an NFC-e sale into the ordered text lines of a printed receipt, following a JSON layout
 * file. loadConfigFilePrinter reads structure_nfce.json and wraps it under "structure" with a
 * "+"/"-" result flag. getLinesToPrint_NFCe expects that wrapped object and combines it with the
 * NFe data, the controller's products and payments, and several JSON status objects. Item rows are
 * assembled column by column through getColumnFormated and also kept in a second list, so they can
 * be repeated on later payment ticket pages. Lines may begin with "<b>" for bold, and the list
 * carries "<QR_CODE>" and "<NEW_PAGE>" markers that the consumer of the list must interpret.
 */
package br.com.quabeto.pdv.engines;

import br.com.applive.nfe.schema.enviNFe.TNFe;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

/**
 * Has no fields, so each call depends only on its arguments and on the ConfigurationApp and
 * ControllerDataPDV singletons.
 */
public class FormatStructurePrint
{
    /**
     * Does not throw. It returns "result" "+" with the parsed file under "structure", or "-" with
     * a "msg" when the file is absent (readStrContentFile returned null) or when reading or
     * parsing fails.
     */
    public JsonObject loadConfigFilePrinter(ConfigurationApp _configApp)
    {
        JsonObjectBuilder return_dataJson = Json.createObjectBuilder();
        try
        {
            BeanUtilPDV utilPDV = new BeanUtilPDV();

            // The path is the root_path property, then the platform separator, then the file name.
            // For example, root_path "/opt/pdv" on Linux gives "/opt/pdv/structure_nfce.json".
            StringBuilder file_json_config = utilPDV.readStrContentFile(_configApp.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "structure_nfce.json");
            if (file_json_config == null) {
                return_dataJson.add("msg" ,"Arquivo de configuração da estrutura chamado structure_nfce.json inexistente. Responsável pelas configurações estruturais da impressão NFC-e");
                return_dataJson.add("result", "-");
                return return_dataJson.build();
            }
            // readObject needs a top-level JSON object, so an array or malformed text throws here
            // and is reported through the catch block.
            JsonReader readerData = Json.createReader(new StringReader(file_json_config.toString()));
            JsonObject structure_conf_file = readerData.readObject();

            return_dataJson.add("structure", structure_conf_file);
            return_dataJson.add("result", "+");
        }
        catch (Exception e)
        {
            // The stack trace is captured as text so it can be written to stdout and also returned
            // to the caller as "msg".
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            System.out.println(result.toString());

            return_dataJson.add("msg", result.toString());
            return_dataJson.add("result", "-");
        }
        return return_dataJson.build();
    }

    /**
     * _structure_file_json must be the wrapper built by loadConfigFilePrinter, since every layout
     * lookup goes through its "structure" key. The line order is: header, items, totals, payments,
     * customer, access key, QR block, tax line, operator line, an optional delivery page, then one
     * page per payment ticket. Missing required keys (colunas, dt_protocolo, negrito, nome and
     * others) make the javax.json getters throw, and unparseable dates make format.parse throw. In
     * both cases the exception reaches the caller.
     */
    public List<String> getLinesToPrint_NFCe(TNFe.InfNFe _nfe, ControllerDataPDV _controller,
                                             BeanUtilPDV _utilPDV, JsonObject _structure_file_json,
                                             JsonObject _jsonAuthNFCe, JsonObject _jsonOpenSaleInCash,
                                             JsonObject _jsonImpostoInformado) throws Exception
    {
        ConfigurationApp _configApp = ConfigurationApp.getInstance();
        _configApp.addMsgToLog("getLinesToPrint_NFCe", "Formatando linhas para impressão");

        // cfg_modo_op equal to 1 selects the homologation banner. The banner is added in three
        // places: at the top, before the access-key block and after the QR block.
        boolean int_in_homologacao = (_configApp.getJsonCompany().getInt("cfg_modo_op") == 1);

        // colunas is the line width in characters. It drives the centred lines, the separator and
        // the label/value rows, which are split into two halves by integer division; with 47
        // columns each half is 23.
        int fixedColSize = _structure_file_json.getJsonObject("structure").getInt("colunas");
        List<String> _lineToPrint = new ArrayList<>();
        // format expects "yyyy-MM-dd HH:mm:ss". DateFormat.parse(String) stops once the pattern is
        // matched, so text after the seconds, such as a time-zone offset, is ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The 'T' between date and time is replaced with a space so the text matches format when
        // it is parsed further down.
        String _dateEmissionNFCe = _nfe.getIde().getDhEmi().toString().replace("T", " ");

        if (int_in_homologacao) {
            _lineToPrint.add("<b>" + _utilPDV.centerStr("AMBIENTE DE HOMOLOGACAO SEFAZ", fixedColSize));
        }

        _lineToPrint.add("<b>" + _utilPDV.centerStr(_nfe.getEmit().getXNome(), fixedColSize));
        _lineToPrint.add(_utilPDV.centerStr("CNPJ: "+_nfe.getEmit().getCNPJ(), fixedColSize));
        _lineToPrint.add(_utilPDV.centerStr(_nfe.getEmit().getEnderEmit().getXLgr()+" "+_nfe.getEmit().getEnderEmit().getNro() + " " + _nfe.getEmit().getEnderEmit().getXBairro() + " " + _nfe.getEmit().getEnderEmit().getXMun() +" "+_nfe.getEmit().getEnderEmit().getUF().name(), fixedColSize));
        _lineToPrint.add(_utilPDV.centerStr("Telefone: "+_nfe.getEmit().getEnderEmit().getFone(), fixedColSize));

        // One separator string is built once and reused for every divider line below.
        String row_str = _utilPDV.fillStrWith("-", fixedColSize, "-");
        _lineToPrint.add(row_str);
        _lineToPrint.add(_utilPDV.centerStr("Documento Auxiliar", fixedColSize));

        // Informação de contigência API
        _lineToPrint.add(_utilPDV.centerStr("de Nota Fiscal de Consumidor Eletronica", fixedColSize));
        // An empty dt_protocolo means no authorisation protocol has been received yet, so the
        // contingency notice is printed. The same test chooses between the contingency text and
        // the protocol lines below the QR code.
        if (_utilPDV.isStringNullOrEmpty(_jsonAuthNFCe.getString("dt_protocolo")))
        {
            _lineToPrint.add(_utilPDV.centerStr("<b>EMITIDA EM CONTINGÊNCIA", fixedColSize));
            _lineToPrint.add(_utilPDV.centerStr("<b>PENDENTE DE AUTORIZAção", fixedColSize));
        }

        _lineToPrint.add(row_str);

        // Header rows are read from linha_item_header_1, linha_item_header_2 and so on, stopping
        // at the first missing number. Columns inside a row use col1, col2 and so on the same way,
        // so a gap ends the scan: if col3 is absent, col4 is never read.
        int int_linha = 0;
        List<String> _linesProduct = new ArrayList<>();

        StringBuilder _sb_linha;
        while (true)
        {
            int_linha++;
            JsonObject colum_header = _structure_file_json.getJsonObject("structure").getJsonObject("linha_item_header_"+int_linha);
            if (colum_header == null) {
                break;
            }
            _sb_linha = new StringBuilder();
            int int_col = 0;
            while (true)
            {
                int_col++;
                JsonObject config_col_json = colum_header.getJsonObject("col" + int_col);
                if (config_col_json == null) {
                    break;
                }
                // Header cells get empty content, so only columns named "fixado" show text, using
                // their own "conteudo".
                _sb_linha.append(getColumnFormated(config_col_json, /* conteudo */"", _utilPDV));
            }

            // "<b>" is prepended after the columns have been padded, so the marker does not count
            // against any column's tamanho.
            if (colum_header.getBoolean("negrito"))
            {
                _sb_linha.insert(0, "<b>");
            }
            // Lines added to _linesProduct are replayed on each payment ticket page, so the
            // header, items, separators and subtotal lines appear both there and on the receipt.
            _linesProduct.add(_sb_linha.toString());
            _lineToPrint.add(_sb_linha.toString());
        }


        _linesProduct.add(row_str);
        _lineToPrint.add(row_str);


        // Both totals hold BigDecimal values at scale 2. Each product's amount is rounded HALF_UP
        // before it is added, so each sum is a sum of already rounded item values.
        BigDecimal _totalSale = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);

        BigDecimal _totalDiscontoSubTotal = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);

        for (int i=0; i < _controller.getListProductsPDV().size(); i++)
        {
            BeanProduct prod = (BeanProduct) _controller.getListProductsPDV().get(i);

            // A user discount greater than zero takes precedence. Otherwise the application
            // discount is used, which may itself be zero.
            double _percentApplicationDiscount = 0d;

            if (prod.getPercentDiscountUser() > 0d) {
                _percentApplicationDiscount = prod.getPercentDiscountUser();
            } else
            {
                _percentApplicationDiscount = prod.getPercentDiscountApp();
            }

            // The discount total uses quantity times unit price as its base, the same base as the
            // VALOR_DESC column, so the printed item discounts and the discount subtotal come from
            // one formula.
            _totalDiscontoSubTotal = _totalDiscontoSubTotal.add(new BigDecimal(_utilPDV.caluleValueFromPercentual(_percentApplicationDiscount, (prod.getQtdeSale() * prod.getValueForSaleUnit()))).setScale(2, RoundingMode.HALF_UP));

            _totalSale = _totalSale.add(new BigDecimal((prod.getQtdeSale() * prod.getValueForSaleUnit())).setScale(2, RoundingMode.HALF_UP));

            int int_linha_prod = 0;

            // Each product is printed with every linha_item_N row of the layout, found by the same
            // numbered scan as the header rows.
            while (true)
            {
                int_linha_prod++;
                JsonObject colum_line = _structure_file_json.getJsonObject("structure").getJsonObject("linha_item_"+int_linha_prod);

                if (colum_line == null) {
                    break;
                }

                JsonObject colum_config = null;
                _sb_linha = new StringBuilder();
                int int_col = 0;
                while (true) {
                    int_col++;
                    colum_config = colum_line.getJsonObject("col" + int_col);


                    if (colum_config == null) {
                        break;
                    }

                    String _valData = "";

                    // Each column's "nome" chooses the product field to show. Unknown names
                    // produce empty content, and "fixado" columns have their text replaced inside
                    // getColumnFormated.
                    switch (colum_config.getString("nome"))
                    {
                        case "GTIN":
                            _valData = prod.getGTIN_EAN();
                            break;
                        case "DESCR":
                            _valData = prod.getDescription() + " " + prod.getApresentation();
                            break;
                        case "QTDE":
                            _valData = Integer.toString(prod.getQtdeSale());
                            break;
                        case "PERC_DESC":
                            _valData = _utilPDV.formatDoubleToString2Decimal(_percentApplicationDiscount) + "%";
                            break;
                        case "VALOR_DESC":
                            _valData  = _utilPDV.formatDoubleToString2Decimal(_utilPDV.caluleValueFromPercentual(_percentApplicationDiscount, (prod.getValueForSaleUnit() * prod.getQtdeSale())));
                            break;
                        case "VALOR_TOTAL":
                            _valData = _utilPDV.formatDoubleToString2Decimal(prod.getValueForSaleUnit() * prod.getQtdeSale());
                            break;
                        case "UND":
                            _valData = prod.getUniMed();
                            break;
                        case "VALOR_UNIT":
                            _valData = _utilPDV.formatDoubleToString2Decimal(prod.getValueForSaleUnit());
                            break;
                        case "VALOR_UNIT_LIQUIDD":
                            // The net unit value applies the discount percentage to one unit.
                            // VALOR_TOTAL_LIQUIDO applies it to the quantity-times-price amount
                            // instead.
                            _valData = _utilPDV.formatDoubleToString2Decimal(_utilPDV.caluleLiquidValueFromPercentual(_percentApplicationDiscount, prod.getValueForSaleUnit()));
                            break;
                        case "VALOR_TOTAL_LIQUIDO":
                            _valData = _utilPDV.formatDoubleToString2Decimal(_utilPDV.caluleLiquidValueFromPercentual(_percentApplicationDiscount, (prod.getValueForSaleUnit() * prod.getQtdeSale())));
                            break;

                        default:
                            _valData = "";
                            break;
                    }

                    _sb_linha.append(getColumnFormated(colum_config, /* conteudo */_valData, _utilPDV));
                }
                if (colum_line.getBoolean("negrito"))
                {
                    _sb_linha.insert(0, "<b>");
                }

                _linesProduct.add(_sb_linha.toString());
                _lineToPrint.add(_sb_linha.toString());
            }

        }

        _linesProduct.add(row_str);
        _lineToPrint.add(row_str);

        String val = "SUB-TOTAL";
        // The label is passed through rightStr and the amount through leftStr, each at half the
        // width, and the two are joined into one line.
        _linesProduct.add(_utilPDV.rightStr(val, (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_utilPDV.formatDoubleToString2Decimal(_totalSale.doubleValue()), (fixedColSize / 2)));
        _lineToPrint.add(_utilPDV.rightStr(val, (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_utilPDV.formatDoubleToString2Decimal(_totalSale.doubleValue()), (fixedColSize / 2)));

        val = "DESCONTO SUB-TOTAL";
        _linesProduct.add("<b>"+_utilPDV.rightStr(val, (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_utilPDV.formatDoubleToString2Decimal(_totalDiscontoSubTotal.doubleValue()), (fixedColSize / 2)));
        _lineToPrint.add("<b>"+_utilPDV.rightStr(val, (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_utilPDV.formatDoubleToString2Decimal(_totalDiscontoSubTotal.doubleValue()), (fixedColSize / 2)));

        // This counts entries in the product list, not the sum of their quantities. It goes only
        // to the receipt list, so ticket pages do not repeat it.
        _lineToPrint.add(_utilPDV.rightStr("QTD TOTAL DE ITENS", (fixedColSize / 2))+_utilPDV.leftStr(Integer.toString(_controller.getListProductsPDV().size()), (fixedColSize / 2)));

        val = "VALOR TOTAL";
        // The grand total is taken as-is from the NFe's ICMSTot vNF and is not recomputed from the
        // products.
        _linesProduct.add("<b>"+_utilPDV.rightStr(val, (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_nfe.getTotal().getICMSTot().getVNF(), (fixedColSize / 2)));
        _lineToPrint.add("<b>"+_utilPDV.rightStr(val, (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_nfe.getTotal().getICMSTot().getVNF(), (fixedColSize / 2)));


        // Only payments with a value above zero are listed.
        for (int i = 0; i < _controller.getListPaymentsSelected().size(); i++)
        {
            BeanPayment _sel = (BeanPayment) _controller.getListPaymentsSelected().get(i);
            if (_sel.getBd_Value().doubleValue() > 0d)
            {
                _lineToPrint.add(_utilPDV.rightStr(_sel.getDescription(), (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_utilPDV.formatDoubleToString2Decimal(_sel.getBd_Value().doubleValue()), (fixedColSize / 2)));
            }
        }
        // valor de troco
        if (ControllerDataPDV.getInstance().getValor_troco() > 0d)
        {
            // Change is read from the ControllerDataPDV singleton, not from the _controller
            // argument.
            _lineToPrint.add("<b>"+_utilPDV.rightStr("TROCO", (fixedColSize / 2))+_utilPDV.leftStr("R$ "+_utilPDV.formatDoubleToString2Decimal(ControllerDataPDV.getInstance().getValor_troco()), (fixedColSize / 2)));

        }

        _lineToPrint.add(row_str);

        // The customer name line is limited to the line width by cutStr.
        if (ControllerDataPDV.getInstance().getCustomerSelected() != null)
        {
            _lineToPrint.add(_utilPDV.cutStr("CLIENTE.: "+ControllerDataPDV.getInstance().getCustomerSelected().getName_Customer(), fixedColSize));
            _lineToPrint.add(row_str);
        }

        if (int_in_homologacao) {
            _lineToPrint.add("<b>" + _utilPDV.centerStr("AMBIENTE DE HOMOLOGACAO SEFAZ", fixedColSize));
        }

        _lineToPrint.add( _utilPDV.centerStr("Consulta pela chave de acesso em", fixedColSize));
        _lineToPrint.add( _utilPDV.centerStr("https://www.fazenda.pr.gov.br/nfce/consulta", fixedColSize));
        // The access key comes from the NFe Id after passing through getOnlyNumbers, and is
        // printed bold and centred.
        _lineToPrint.add("<b>"+_utilPDV.centerStr(_utilPDV.getOnlyNumbers(_nfe.getId()), fixedColSize));

        // With no recipient, the consumer is shown as not identified. A CPF is preferred over a
        // CNPJ. A recipient with neither adds no line.
        if (_nfe.getDest() == null) {
            _lineToPrint.add("<b>" + _utilPDV.centerStr("CONSUMIDOR não IDENTIFICADO", fixedColSize));
        }
        else if ((_nfe.getDest().getCPF() != null) || (_nfe.getDest().getCNPJ() != null))
        {
            if (_nfe.getDest().getCPF() != null)
            {
                _lineToPrint.add("<b>" + _utilPDV.centerStr("CONSUMIDOR: " + _nfe.getDest().getCPF(), fixedColSize));
            }
            else
            {
                _lineToPrint.add("<b>" + _utilPDV.centerStr("CONSUMIDOR CNPJ: " + _nfe.getDest().getCNPJ(), fixedColSize));
            }
        }

        // Se for NFCe então informar a linha para o QRCode
        _lineToPrint.add("<QR_CODE>");

        // qrcode_espacos_usar is the left indent that places text beside the QR image.
        // qrcode_linhas_usar is the number of rows that block should take up.
        int _qrCodeEspacos = _structure_file_json.getJsonObject("structure").getInt("qrcode_espacos_usar");
        int _qrCodeUsar = _structure_file_json.getJsonObject("structure").getInt("qrcode_linhas_usar");



        // The invoice number is formatted by formatStr with a width of 9 before the series is
        // appended.
        String _localLine = "NFC-e: "+_utilPDV.formatStr(_nfe.getIde().getNNF(), true, 9)+" Série: "+_nfe.getIde().getSerie();
        _lineToPrint.add("<b>"+_utilPDV.leftStr("", (_qrCodeEspacos))+_utilPDV.rightStr(_localLine, (fixedColSize)));

        _localLine = "Data Emissão: "+_utilPDV.formatDateTimeToStr( format.parse(_dateEmissionNFCe));
        _lineToPrint.add("<b>"+_utilPDV.leftStr("", (_qrCodeEspacos))+_utilPDV.rightStr(_localLine, (fixedColSize)));

        if (_utilPDV.isStringNullOrEmpty(_jsonAuthNFCe.getString("dt_protocolo")))
        {
            _lineToPrint.add((_utilPDV.leftStr("", (_qrCodeEspacos))+_utilPDV.rightStr("EMITIDA EM CONTINGÊNCIA", (fixedColSize))));
            _lineToPrint.add(_utilPDV.centerStr("PENDENTE DE AUTORIZAção", fixedColSize));
        }
        else
        {

            // The protocol timestamp gets the same 'T' replacement as the emission date so format
            // can parse it.
            String _date_prot = _jsonAuthNFCe.getString("dt_protocolo").toString().replace("T", " ");
            _localLine = "Prot. auto: "+_jsonAuthNFCe.getString("protocolo");
            _lineToPrint.add(_utilPDV.leftStr("", (_qrCodeEspacos))+_utilPDV.rightStr(_localLine, (fixedColSize)));
             _localLine = "Dt/hr auto: "+_utilPDV.formatDateTimeToStr( format.parse(_date_prot));
            _lineToPrint.add(_utilPDV.leftStr("", (_qrCodeEspacos))+_utilPDV.rightStr(_localLine, (fixedColSize)));
        }

        // Four rows beside the QR code are treated as already used, and indent-only rows fill the
        // rest. For example, qrcode_linhas_usar 10 adds rows for i = 4 to 9, which is six rows; a
        // value of 4 or less adds none.
        for (int i=4; i < _qrCodeUsar; i++)
        {
            _lineToPrint.add(_utilPDV.leftStr("", (_qrCodeEspacos)));
        }

        if (int_in_homologacao) {
            _lineToPrint.add("<b>" + _utilPDV.centerStr("AMBIENTE DE HOMOLOGACAO SEFAZ", fixedColSize));
        }

        _lineToPrint.add(row_str);
        _lineToPrint.add("informação dos Tributos Totais Incidentes");
        // The tax total is printed as the string stored under "total", with no reformatting.
        _lineToPrint.add("<b>"+_utilPDV.rightStr("Lei Federal 12.741/12", (fixedColSize/2))+_utilPDV.leftStr("R$ "+_jsonImpostoInformado.getString("total"), (fixedColSize/2)));

        _lineToPrint.add(row_str);
        _lineToPrint.add("Colaborador: "+_configApp.getSessionLogged().getString("operator")+" LJ: "+_configApp.getConfigFile().getProperty("filial_app"));
        // The shape of _jsonOpenSaleInCash depends on the mode. Normally it holds id_fin130 and a
        // nested fin_131 object; in contingency it is keyed by the id_pdv property's value, and
        // that entry holds id_fin131.
        if (!_configApp.isContingenciaQuabeTo())
        {
            _lineToPrint.add("PDV: " + _configApp.getConfigFile().getProperty("id_pdv") + " Cxd: " + _jsonOpenSaleInCash.getString("id_fin130") + " SQ: " + _jsonOpenSaleInCash.getJsonObject("fin_131").getString("id_fin131"));
        }
        else // exibir a informação do contigenciado
        {
            _lineToPrint.add("PDV: " + _configApp.getConfigFile().getProperty("id_pdv") + " Cx.off: " + _jsonOpenSaleInCash.getJsonObject(_configApp.getConfigFile().getProperty("id_pdv")).getString("id_fin131"));
        }

        _lineToPrint.add(_utilPDV.centerStr("quabeto [PDV] - versão: 1.0.51", fixedColSize));

        // When delivery data exists, it starts a new page with the issuer header, the invoice
        // identification, the customer, the payments with change, and the delivery address.
        boolean exist_delivery = ControllerDataPDV.getInstance().getBeanCustomerDelivery() != null;

        if (exist_delivery)
        {
            // se neste momento exitir informações de delivery então imprimir uma nova página
            _lineToPrint.add("<NEW_PAGE>");

            _lineToPrint.add("<b>" + _utilPDV.centerStr("INFORMAÇÕES DO DELIVERY", fixedColSize));

            _lineToPrint.add("<b>" + _utilPDV.centerStr(_nfe.getEmit().getXNome(), fixedColSize));
            _lineToPrint.add(_utilPDV.centerStr("CNPJ: " + _nfe.getEmit().getCNPJ(), fixedColSize));
            _lineToPrint.add(_utilPDV.centerStr(_nfe.getEmit().getEnderEmit().getXLgr() + " " + _nfe.getEmit().getEnderEmit().getNro() + " " + _nfe.getEmit().getEnderEmit().getXBairro() + " " + _nfe.getEmit().getEnderEmit().getXMun() + " " + _nfe.getEmit().getEnderEmit().getUF().name(), fixedColSize));
            _lineToPrint.add(_utilPDV.centerStr("Telefone: " + _nfe.getEmit().getEnderEmit().getFone(), fixedColSize));

            _lineToPrint.add(row_str);

            _lineToPrint.add(_utilPDV.rightStr("Data Emissão...: " + _utilPDV.formatDateTimeToStr(format.parse(_nfe.getIde().getDhEmi().toString().replace("T", " "))), fixedColSize));
            _lineToPrint.add(_utilPDV.rightStr("Número do NFC-e: " + _utilPDV.formatStr(_nfe.getIde().getNNF(), true, 9) + " Série: " + _nfe.getIde().getSerie(), fixedColSize));

            _lineToPrint.add(_utilPDV.rightStr("<b>Cliente.: " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getNome(), fixedColSize));
            _lineToPrint.add(_utilPDV.rightStr("Telefone: " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getTelefone(), fixedColSize));

            _lineToPrint.add(_utilPDV.centerStr("<b>---- FORMAS DE PAGAMENTO E TROCO----", fixedColSize));

            for (int i = 0; i < _controller.getListPaymentsSelected().size(); i++)
            {
                BeanPayment _sel = (BeanPayment) _controller.getListPaymentsSelected().get(i);
                if (_sel.getBd_Value().doubleValue() > 0d)
                {
                    _lineToPrint.add(_utilPDV.rightStr(_sel.getDescription(), (fixedColSize / 2)) + _utilPDV.leftStr("R$ " + _utilPDV.formatDoubleToString2Decimal(_sel.getBd_Value().doubleValue()), (fixedColSize / 2)));
                }
            }
            // valor de troco
            if (ControllerDataPDV.getInstance().getValor_troco() > 0d)
            {
                _lineToPrint.add("<b>" + _utilPDV.rightStr("CONCEDER TROCO DE: ", (fixedColSize / 2)) + _utilPDV.leftStr("R$ " + _utilPDV.formatDoubleToString2Decimal(ControllerDataPDV.getInstance().getValor_troco()), (fixedColSize / 2)));

            }

            _lineToPrint.add(_utilPDV.centerStr("<b>---- ENDEREÇO DE ENTREGA ----", fixedColSize));
            _lineToPrint.add(_utilPDV.rightStr("Ender.: " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getLogradouro() + " , " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getLogradouroNumero(), fixedColSize));
            _lineToPrint.add(_utilPDV.rightStr("Bairro: " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getBairro(), fixedColSize));
            // The complement line is printed only when the complement text is non-empty.
            if (ControllerDataPDV.getInstance().getBeanCustomerDelivery().getComplemento().length() > 0) {
                _lineToPrint.add(_utilPDV.rightStr("Compl.: " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getComplemento(), fixedColSize));
            }

            _lineToPrint.add(_utilPDV.rightStr("CEP...: " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getCEP(), fixedColSize));
            _lineToPrint.add(_utilPDV.rightStr("Cidade: " + ControllerDataPDV.getInstance().getBeanCustomerDelivery().getCidade(), fixedColSize));

            _lineToPrint.add(row_str);
            _lineToPrint.add(_utilPDV.centerStr("quabeto [PDV] - versão: 1.0.51", fixedColSize));
        }

        // Each payment with a value above zero and a ticket array yields one page per array
        // element. A page has the issuer header, the invoice identification, the replayed item
        // lines, and then that element's L_1, L_2 and so on until the first missing key.
        for (int i = 0; i < _controller.getListPaymentsSelected().size(); i++)
        {
            BeanPayment _payment = (BeanPayment) _controller.getListPaymentsSelected().get(i);
            if ((_payment.getBd_Value().doubleValue() > 0d) && (_payment.getjsonArrayLinesTicket() != null))
            {
                JsonArray tickets = _payment.getjsonArrayLinesTicket();
                System.out.println("TEM ALGO A IMPRIMIR:" + tickets.toString());

                for (int t=0; t < tickets.size(); t++)
                {
                    _lineToPrint.add("<NEW_PAGE>");

                    _lineToPrint.add("<b>" + _utilPDV.centerStr(_nfe.getEmit().getXNome(), fixedColSize));
                    _lineToPrint.add(_utilPDV.centerStr("CNPJ: " + _nfe.getEmit().getCNPJ(), fixedColSize));
                    _lineToPrint.add(_utilPDV.centerStr(_nfe.getEmit().getEnderEmit().getXLgr() + " " + _nfe.getEmit().getEnderEmit().getNro() + " " + _nfe.getEmit().getEnderEmit().getXBairro() + " " + _nfe.getEmit().getEnderEmit().getXMun() + " " + _nfe.getEmit().getEnderEmit().getUF().name(), fixedColSize));
                    _lineToPrint.add(_utilPDV.centerStr("Telefone: " + _nfe.getEmit().getEnderEmit().getFone(), fixedColSize));

                    _lineToPrint.add(row_str);

                    _lineToPrint.add(_utilPDV.rightStr("Data Emissão...: " + _utilPDV.formatDateTimeToStr(format.parse(_nfe.getIde().getDhEmi().toString().replace("T", " "))), fixedColSize));
                    _lineToPrint.add(_utilPDV.rightStr("Número do NFC-e: " + _utilPDV.formatStr(_nfe.getIde().getNNF(), true, 9) + " Série: " + _nfe.getIde().getSerie(), fixedColSize));

                    _lineToPrint.add(row_str);

                    // reapresenta todas as linhas dos itens
                    for (int a=0; a < _linesProduct.size(); a++)
                    {
                        _lineToPrint.add(_linesProduct.get(a));
                    }

                    JsonObject _content_ticket = tickets.getJsonObject(t);
                    int number_Line = 0;
                    while (true)
                    {
                        number_Line++;
                        if (!_content_ticket.containsKey("L_" + number_Line)) {
                            break;
                        }
                        System.out.println("linha: " + _content_ticket.getString("L_" + number_Line));
                        _lineToPrint.add(_content_ticket.getString("L_" + number_Line));
                    }
                }
            }
        }


        _configApp.addMsgToLog("getLinesToPrint_NFCe", "Formatando das linhas finalizada");
        return _lineToPrint;
    }

    /**
     * The content is the column's own "conteudo" when its "nome" equals "fixado"
     * (case-insensitive), and the passed text otherwise. espacos "E" selects leftStr and "D"
     * selects rightStr; any other value, including an empty one, selects centerStr. All three are
     * sized to "tamanho".
     */
    private String getColumnFormated(JsonObject _colum_config, String _conteudo, BeanUtilPDV _utilPDV)
    {
        StringBuilder _sb_col = new StringBuilder();

        if (_colum_config.getString("nome").equalsIgnoreCase("fixado"))
        {
            _sb_col.append(_colum_config.getString("conteudo"));
        }
        else {
            _sb_col.append(_conteudo);
        }


        String _resultByStr = "";
        switch (_colum_config.getString("espacos"))
        {
            case "E":
                _resultByStr = _utilPDV.leftStr(_sb_col.toString(), _colum_config.getInt("tamanho"));
                break;
            case "D":
                _resultByStr = _utilPDV.rightStr(_sb_col.toString(), _colum_config.getInt("tamanho"));
                break;
            default:
                _resultByStr = _utilPDV.centerStr(_sb_col.toString(), _colum_config.getInt("tamanho"));
                break;
        }
        // cutStr is applied with the same tamanho as a final limit on the padded text.
        return _utilPDV.cutStr(_resultByStr, _colum_config.getInt("tamanho"));
    }

}
