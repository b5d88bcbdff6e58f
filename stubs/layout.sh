#!/bin/bash
# Monta a estrutura /quabeto/app que os programas leem (../shared/reference/layout.md):
# arquivos do PDV (007_quabeto/app), da animacao (008_animate/app) e o que faz as vezes do mundo de fora
# (stubs/app: enderecos dos stand-ins; certificado A1 de teste e truststore feitos aqui com keytool).
set -e
ROOT=/quabeto/app
HERE=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p $ROOT/css/images $ROOT/fonts $ROOT/live_configs $ROOT/local_db $ROOT/tmp $ROOT/xml_submit \
         $ROOT/json_submit $ROOT/log/pbm_003 $ROOT/certificate $ROOT/schemas $ROOT/lib
cp -r $HERE/007_quabeto/app/. $ROOT/
cp -r $HERE/008_animate/app/. $ROOT/
[ -f $ROOT/app_configs.cfg ] || cp $HERE/stubs/app/app_configs.cfg $ROOT/app_configs.cfg

# Fonte monoespacada com acentos para o PDF da NFC-e (pacote fonts-dejavu-core)
DEJAVU=/usr/share/fonts/truetype/dejavu
if [ -f $DEJAVU/DejaVuSansMono.ttf ]; then
    cp $DEJAVU/DejaVuSansMono.ttf $ROOT/fonts/DejaVuSansMono.ttf
    cp $DEJAVU/DejaVuSansMono-Bold.ttf $ROOT/fonts/DejaVuSansMono_Bold.ttf
fi

# Certificado A1 de teste (CNPJ da empresa do stand-in) e truststore
CERT=$ROOT/certificate
if [ ! -f $CERT/certificado.pfx ]; then
    keytool -genkeypair -storetype PKCS12 -keystore $CERT/certificado.pfx -storepass senha1234 \
        -alias certificado -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=FARMACIA EXEMPLO LTDA:11222333000181, O=ICP-Brasil, C=BR"
    keytool -exportcert -keystore $CERT/certificado.pfx -storepass senha1234 -alias certificado -file $CERT/certificado.cer
    rm -f $CERT/cacerts
    keytool -importcert -noprompt -keystore $CERT/cacerts -storetype JKS -storepass changeit -alias certificado -file $CERT/certificado.cer
fi
[ -f $HERE/stubs/sefaz/WebServicesNfe.ini ] && cp $HERE/stubs/sefaz/WebServicesNfe.ini $CERT/WebServicesNfe.ini


# --- Programas auxiliares 002..006 instalados como o LiveService os roda (depois de "mvn -B package"):
# jars em /quabeto/app, dependencias em /quabeto/app/lib (Class-Path lib/ do manifesto), execute_jar.bat e
# services_configs.cfg de stubs/app. O LiveService roda com /quabeto/app como diretorio de trabalho:
#     cd /quabeto/app && java -jar LiveService.jar
for m in 002_main/LiveDownloadDbPDV 003_service/LiveService 004_main/LiveUpdate 005_upload/LiveUploadNFCe 006_main/LiveUploadData; do
    if [ -f $HERE/${m%%/*}/target/${m##*/}.jar ]; then
        cp $HERE/${m%%/*}/target/${m##*/}.jar $ROOT/
        cp $HERE/${m%%/*}/target/lib/*.jar $ROOT/lib/
    fi
done
cp $HERE/stubs/app/execute_jar.bat $HERE/stubs/app/services_configs.cfg $ROOT/
chmod +x $ROOT/execute_jar.bat

# --- PBM (stubs/pbm): pastas de troca de arquivos do Portal da Drogaria com a tabela de operadoras, e o
# stand-in do modulo do Farmacia Popular (lib/pbm_001/gbasmsb.exe)
mkdir -p $ROOT/pbm_003/base $ROOT/pbm_003/req $ROOT/pbm_003/resp $ROOT/lib/pbm_001
cp $HERE/stubs/pbm/pbm_003/base/TCTB_OPR.txt $ROOT/pbm_003/base/
cp -p $HERE/stubs/pbm/pbm_001/gbasmsb.exe $HERE/stubs/pbm/pbm_001/GbasmsbStandIn.java $ROOT/lib/pbm_001/
echo "Estrutura montada em $ROOT"
