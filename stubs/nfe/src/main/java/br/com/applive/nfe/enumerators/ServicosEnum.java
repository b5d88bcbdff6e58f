// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.enumerators;

public enum ServicosEnum {
    STATUS_SERVICO, ENVIO, CONSULTA_RECIBO, URL_QRCODE, URL_CONSULTANFCE
}
