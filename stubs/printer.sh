#!/bin/bash
# Stand-in da impressora do PDV: CUPS com a impressora PDF (cups-pdf) como padrao; o que o PDV imprime
# (PrinterJob, que entrega pelo /usr/bin/lpr) vira um PDF em ~/PDF. Requer os pacotes cups, cups-bsd e cups-pdf.
pgrep -x cupsd >/dev/null || cupsd
sleep 1
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -v cups-pdf:/ -E -m lsb/usr/cups-pdf/CUPS-PDF_noopt.ppd
lpadmin -d PDF
