// Sobe os stand-ins das operadoras PBM que o PDV usa: Funcional Card (HTTP em 127.0.0.1:<porta>/graphql, o
// pbm_002.url) e Portal da Drogaria / SevenPDV (pastas <pasta>/req e <pasta>/resp, o pbm_003.path_req/path_resp).
// Uso: java -jar pbm-standin.jar [porta=8091] [pasta=/quabeto/app/pbm_003]
package br.com.quabeto.stubs.pbm;

import java.io.File;
import java.io.InputStream;

import javax.json.Json;
import javax.json.JsonObject;

public class PBMStandIn {

    public static final int PORTA = 8091;
    public static final String PASTA_PBM_003 = "/quabeto/app/pbm_003";

    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : PORTA;
        File pasta = new File(args.length > 1 ? args[1] : PASTA_PBM_003);

        new FuncionalCardStandIn(ler("funcional_card.json")).iniciar(porta);

        Thread portal = new Thread(new PortalDrogariaStandIn(new File(pasta, "req"), new File(pasta, "resp"),
                ler("portal_drogaria.json").getJsonArray("pre_autorizacoes")), "portal-drogaria");
        portal.setDaemon(true);
        portal.start();
        System.out.println("Stand-ins PBM: Funcional Card em http://127.0.0.1:" + porta + "/graphql, Portal da Drogaria em " + pasta);
    }

    private static JsonObject ler(String recurso) throws Exception {
        try (InputStream in = PBMStandIn.class.getResourceAsStream("/" + recurso)) {
            return Json.createReader(in).readObject();
        }
    }
}
