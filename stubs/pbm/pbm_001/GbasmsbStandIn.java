// Stand-in do modulo do governo da Farmacia Popular (gbasmsb.exe, PBM 1), rodado pelo script gbasmsb.exe ao lado.
// Atende o que PBM_Farmacia_Popular pede, a partir dos seus proprios dados (medicamentos do programa com valor de
// referencia, percentual pago pelo Ministerio e limite mensal; beneficiarios): a identificacao do computador, a
// solicitacao (autorizacao dos itens da receita, gravada em autorizacoes/) e a confirmacao (comprovante).
// Responde em XML na saida padrao: <resposta><cabecalho>...</cabecalho><item>...</item>|<linha>...</linha></resposta>.

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GbasmsbStandIn {

    /** EAN, descricao, valor de referencia por unidade, percentual pago pelo Ministerio, limite de unidades no mes. */
    static final Object[][] MEDICAMENTOS = {
        {"7891000001097", "LOSARTANA POTASSICA 50MG", 0.20, 100, 60},
        {"7891000001011", "DIPIRONA SODICA 500MG", 0.30, 90, 20},
    };

    /** CPF e nome dos beneficiarios (a base da Receita Federal que o modulo consulta). */
    static final String[][] BENEFICIARIOS = {
        {"52998224725", "MARIA APARECIDA DA SILVA"},
        {"16899535009", "JOAO CARLOS PEREIRA"},
    };

    public static void main(String[] args) throws Exception {
        File autorizacoes = new File(args[0], "autorizacoes");
        autorizacoes.mkdirs();
        switch (args.length > 1 ? args[1] : "") {
            case "--identificacao":
                System.out.println(identificacao());
                break;
            case "--solicitacao":
                System.out.println(solicitar(ler(new File(args[2])), autorizacoes));
                break;
            case "--confirmacao":
                System.out.println(confirmar(args[2], args[3], autorizacoes));
                break;
            default:
                System.out.println("uso: gbasmsb.exe --identificacao | --solicitacao <arquivo.xml> | --confirmacao <nuautorizacao> <cupom>");
        }
    }

    static String identificacao() throws Exception {
        File machineId = new File("/etc/machine-id");
        String base = InetAddress.getLocalHost().getHostName() + (machineId.exists() ? Files.readString(machineId.toPath()).trim() : "");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(base.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(String.format("%02X", hash[i])).append(i % 2 == 1 && i < 7 ? "-" : "");
        }
        return "FP-" + id;
    }

    static String solicitar(Document pedido, File autorizacoes) throws Exception {
        String cpf = texto(pedido.getDocumentElement(), "cpf");
        String nome = "";
        for (String[] b : BENEFICIARIOS) {
            if (b[0].equals(cpf)) {
                nome = b[1];
            }
        }
        String erro = "";
        if (nome.isEmpty()) {
            erro = "02CPF nao localizado na base da Receita Federal";
        } else if (texto(pedido.getDocumentElement(), "crm").isEmpty()) {
            erro = "05Prescritor nao informado";
        } else {
            LocalDate emissao = LocalDate.parse(texto(pedido.getDocumentElement(), "dtemissaoreceita"));
            if (emissao.isAfter(LocalDate.now()) || emissao.isBefore(LocalDate.now().minusDays(180))) {
                erro = "04Receita vencida ou com data invalida";
            }
        }

        StringBuilder itens = new StringBuilder();
        int autorizados = 0;
        int parciais = 0;
        NodeList nodes = pedido.getElementsByTagName("item");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            String ean = texto(item, "cocodigobarra");
            int solicitada = Integer.parseInt(texto(item, "qtsolicitada"));
            int prescrita = Integer.parseInt(texto(item, "qtprescrita"));
            double venda = Double.parseDouble(texto(item, "vlprecovenda"));
            Object[] med = null;
            for (Object[] m : MEDICAMENTOS) {
                if (m[0].equals(ean)) {
                    med = m;
                }
            }
            int autorizada = 0;
            double subsidio = 0;
            String retorno = erro.isEmpty() ? "Medicamento nao participa do programa" : erro.substring(2);
            if (erro.isEmpty() && med != null) {
                autorizada = Math.min(solicitada, Math.min(prescrita, (Integer) med[4]));
                double valor = Math.min(venda * autorizada / solicitada, (Double) med[2] * autorizada);
                subsidio = Math.round(valor * (Integer) med[3]) / 100.0;
                retorno = autorizada == solicitada ? "Autorizado" : "Autorizado ate " + autorizada + " unidades (prescricao/limite mensal)";
            }
            autorizados += autorizada > 0 ? 1 : 0;
            parciais += autorizada < solicitada ? 1 : 0;
            itens.append("<item><cocodigobarra>" + ean + "</cocodigobarra><qtprescrita>" + qtde(prescrita)
                    + "</qtprescrita><qtsolicitada>" + qtde(solicitada) + "</qtsolicitada><qtautorizada>" + qtde(autorizada)
                    + "</qtautorizada><vlprecovenda>" + valor(venda) + "</vlprecovenda><vlprecosubsidiadoms>" + valor(subsidio)
                    + "</vlprecosubsidiadoms><inautorizacaomedicamento>" + retorno + "</inautorizacaomedicamento></item>");
        }
        if (erro.isEmpty() && autorizados == 0) {
            erro = "03Nenhum medicamento autorizado";
        }
        String numero = erro.isEmpty() ? LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS")) : "";
        String codigo = erro.isEmpty() ? (parciais == 0 ? "00Solicitacao autorizada" : "01Solicitacao autorizada parcialmente") : erro;

        String resposta = "<resposta><cabecalho><inautorizacaosolicitacao>" + codigo.substring(0, 2) + "</inautorizacaosolicitacao>"
                + "<descmensagemerro>" + codigo.substring(2) + "</descmensagemerro><nopessoa>" + nome + "</nopessoa>"
                + "<nucpf>" + cpf + "</nucpf><nuautorizacao>" + numero + "</nuautorizacao></cabecalho>" + itens + "</resposta>";
        if (!numero.isEmpty()) {
            Files.writeString(new File(autorizacoes, numero + ".xml").toPath(), resposta);
        }
        return resposta;
    }

    static String confirmar(String numero, String cupom, File autorizacoes) throws Exception {
        File autorizacao = new File(autorizacoes, numero + ".xml");
        File confirmada = new File(autorizacoes, numero + ".ok");
        if (!autorizacao.exists() || confirmada.exists()) {
            return "<resposta><cabecalho><inconfirmacao>06</inconfirmacao><descmensagemerro>Autorizacao " + numero
                    + " nao localizada ou ja confirmada</descmensagemerro></cabecalho></resposta>";
        }
        Document doc = ler(autorizacao);
        Element cab = (Element) doc.getElementsByTagName("cabecalho").item(0);
        String cpf = texto(cab, "nucpf");
        StringBuilder linhas = new StringBuilder();
        linhas.append(linha("FARMACIA POPULAR - AUTORIZACAO " + numero));
        linhas.append(linha("BENEFICIARIO: " + texto(cab, "nopessoa")));
        linhas.append(linha("CPF: ***." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-**  CUPOM: " + cupom));
        double total = 0;
        NodeList nodes = doc.getElementsByTagName("item");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            double subsidio = Double.parseDouble(texto(item, "vlprecosubsidiadoms"));
            if (subsidio > 0) {
                total += subsidio;
                linhas.append(linha(texto(item, "cocodigobarra") + " QTD " + texto(item, "qtautorizada") + " MS R$ " + valor(subsidio)));
            }
        }
        linhas.append(linha("TOTAL PAGO PELO MINISTERIO DA SAUDE R$ " + valor(total)));
        linhas.append(linha("DECLARO TER RECEBIDO OS MEDICAMENTOS ACIMA"));
        linhas.append(linha("ASSINATURA: ______________________________"));
        Files.writeString(confirmada.toPath(), cupom);
        return "<resposta><cabecalho><inconfirmacao>00</inconfirmacao><descmensagemerro>Venda confirmada</descmensagemerro>"
                + "<nuautorizacao>" + numero + "</nuautorizacao></cabecalho>" + linhas + "</resposta>";
    }

    static Document ler(File arquivo) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(arquivo);
    }

    static String texto(Element pai, String tag) {
        NodeList n = pai.getElementsByTagName(tag);
        return n.getLength() > 0 ? n.item(0).getTextContent().trim() : "";
    }

    static String linha(String texto) {
        return "<linha>" + texto + "</linha>";
    }

    static String qtde(int q) {
        return String.format(Locale.ROOT, "%.1f", (double) q);
    }

    static String valor(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
