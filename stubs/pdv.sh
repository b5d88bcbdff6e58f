#!/bin/bash
# Inicia o PDV com o que ele precisa de stubs/ (depois de "mvn -B package -DskipTests" e "bash stubs/layout.sh"):
# stubs/bin no PATH, a impressora PDF (stubs/printer.sh), os stand-ins do servidor (8088), da SEFAZ (80) e do PBM
# (8091) que ainda nao estiverem no ar; depois do primeiro login (live_configs/company.json), o LiveService de
# /quabeto/app (H2 na 9095) e as tabelas do SAFE BOX criadas pelo LiveDownloadDbPDV como o LiveService o roda.
# O PDV roda em primeiro plano; ao fecha-lo, para o que este script iniciou.
ROOT=/quabeto/app
HERE=$(cd "$(dirname "$0")/.." && pwd)
PIDS=""
trap 'kill $PIDS 2>/dev/null' EXIT
trap 'exit 130' INT TERM

avaliacoes() { cat $ROOT/log/logLiveService.log 2>/dev/null | grep -c "Resultado ao avaliar"; }
no_ar() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
esperar() { for i in $(seq 60); do no_ar $1 && return; sleep 0.5; done; echo "Porta $1 nao respondeu"; }
iniciar() { # porta jar argumentos...
    no_ar $1 && return
    java -jar "$HERE/$2" "${@:3}" > $ROOT/log/$(basename $2 .jar).log 2>&1 &
    PIDS="$PIDS $!"
    esperar $1
}
mkdir -p $ROOT/log
export PATH=$HERE/stubs/bin:$PATH          # cmd e rundll32 (stubs/bin)
command -v cupsd >/dev/null && bash "$HERE/stubs/printer.sh"   # impressora PDF (~/PDF)
iniciar 8088 stubs/server/target/server-standin.jar 8088 "$HERE/stubs/server/target/dados"  # dados e sequencia da NFC-e guardados ali
iniciar 80 stubs/sefaz/target/sefaz-standin.jar
iniciar 8091 stubs/pbm/target/pbm-standin.jar

if [ -f $ROOT/live_configs/company.json ]; then
    if ! no_ar 9095; then
        N=$(avaliacoes)
        (cd $ROOT && exec java -jar LiveService.jar) &
        PIDS="$PIDS $!"
        # espera o LiveService avaliar a recriacao do SAFE BOX antes de olhar as tabelas
        for i in $(seq 60); do [ $(avaliacoes) -gt $N ] && break; sleep 0.5; done
    fi
    TABELAS=$(java -cp "$ROOT/lib/*" org.h2.tools.Shell -url jdbc:h2:tcp://127.0.0.1:9095/$ROOT/local_db/database_safe_box \
        -user sa -password "" -sql "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('quabeto_json_submit','quabeto_xml_submit')")
    if ! echo "$TABELAS" | grep -qx 2; then
        CNPJ=$(grep -o '"cnpj" *: *"[0-9]*"' $ROOT/live_configs/company.json | head -1 | grep -o '[0-9]\{14\}')
        (cd $ROOT && ./execute_jar.bat LiveDownloadDbPDV.jar -create_safe_box_db $CNPJ)
    fi
fi

cd /tmp && java --module-path "$HERE/007_quabeto/target/lib" --add-modules javafx.controls,javafx.web \
    -jar "$HERE/007_quabeto/target/QuabeTo_PDV.jar"
