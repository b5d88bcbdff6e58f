/*
 * Lays out lines of text as a paged PDF, draws a QR code image among them, and sends PDF files to
 * the default printer job. generateQRCodeImage can write the PNG that generatePDFFile later places
 * through its imageQRCode path. generatePDFFile reads all sizes from the "structure" object of the
 * layout JSON and converts millimetres to points with mmToPt. It also overwrites the shared
 * ptPerInch field with the configured dpi, so every later conversion on the same instance uses
 * that value. printPDFFile reloads a saved file and prints it one page per request.
 */
package br.com.quabeto.pdv.engines;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.printing.PDFPageable;

public class PrinterAndPDFEngine {
    private static final double inch = 2.54;
    private static final double millimeterPerCentimeter = 10;
    /**
     * The unit chain gives inchPerMillimeter = (1 / 2.54) / 10 = 1/25.4, which mmToPt multiplies
     * by points per inch.
     */
    private static final double inchPerCm = (1 / inch);
    private static final double inchPerMillimeter = (inchPerCm / millimeterPerCentimeter);
    /**
     * Points per inch used by mmToPt. It starts at the PDF standard 72, but generatePDFFile
     * replaces it with the layout's "dpi" value, and that value stays on the instance for later
     * getPageSize calls.
     */
    protected double ptPerInch = 72;

    /**
     * Encodes text into a width-by-height QR BitMatrix and writes it as a PNG at filePath.
     * Encoding or write failures are thrown to the caller.
     */
    public void generateQRCodeImage(String text, int width, int height, String filePath)
            throws Exception {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
        Path path = FileSystems.getDefault().getPath(filePath);
        MatrixToImageWriter.writeToPath(bitMatrix, "png", path);
    }
    
    /**
     * Builds a page box anchored at the origin whose upper-right corner is the width and height
     * converted to points. The result therefore depends on the current ptPerInch.
     */
    public PDRectangle getPageSize(int widthMm,int heightMm){
        PDRectangle mPageSize = new PDRectangle();
        mPageSize.setLowerLeftX(0);
        mPageSize.setLowerLeftY(0);
 
        mPageSize.setUpperRightX(mmToPt(widthMm));
        mPageSize.setUpperRightY(mmToPt(heightMm));
 
        return mPageSize;
    }
    private PDPage createPage(PDRectangle pageSize){
        PDPage pPage = new PDPage(pageSize);
 
        return pPage;
    }
    
    /**
     * The cast truncates, so at 72 points per inch an 80 mm width gives 80 * 72 / 25.4 = 226.77,
     * returned as 226.
     */
    private int mmToPt(double mm){
        return (int)(mm * ptPerInch * inchPerMillimeter);
    }    
    private double ptToMM(double pt){
        return (pt * inch) / (ptPerInch);
    }
    
    /**
     * Resolves a TrueType file under the fonts directory. For example, font "Arial" with negrito
     * set loads "<fonts dir>Arial_Bold.ttf", and without it "Arial.ttf". The font is embedded into
     * doc, and a missing file throws IOException.
     */
    private PDFont getNewFont(PDDocument doc,String ROOT_PATH_FMW,String font,boolean negrito) throws IOException{
        PDFont mfont = null;
        String FULL_PATH = ROOT_PATH_FMW + font;
        if (negrito) {
            FULL_PATH = ROOT_PATH_FMW + font + "_Bold";
        }
        FULL_PATH += ".ttf";
        mfont = PDType0Font.load(doc,new File(FULL_PATH));
        return mfont;
    }    
    /**
     * Fills doc with pages of the lines in lstExtrato and returns {"result":"+"} on success, or
     * "-" with the stack trace text as "msg" on any failure. A missing config key is one such
     * failure. The document is only filled here: saving and closing it are left to the caller.
     * Lines starting with "<QR_CODE>", "<NEW_PAGE>" or "<b>" are markers rather than plain text.
     */
    public JsonObject generatePDFFile(PDDocument doc,JsonObject lstConfig,List<String> lstExtrato,String imageQRCode){
        JsonObjectBuilder joBuild = Json.createObjectBuilder();
        ConfigurationApp conf = ConfigurationApp.getInstance();
        PDPageContentStream pContentStream = null;
        PDPage curPage = null;
        try {
            conf.addMsgToLog("generatePDFFile", "Gerando PDF para impressão/visualização");
            // Line spacing is read as a string and parsed to double, while the other sizes must be
            // JSON integers.
            double ESPACAMENTO_LINHAS = Double.parseDouble(lstConfig.getJsonObject("structure").getString("espacamento_linhas_mm"));
            int LAGURA_MM = lstConfig.getJsonObject("structure").getInt("lagura_mm");
            int ALTURA_MM = lstConfig.getJsonObject("structure").getInt("altura_mm");
            int LINHAS_POR_PAGINA = lstConfig.getJsonObject("structure").getInt("linhas_por_pagina");
            int QR_CODE_LINHAS_USAR = lstConfig.getJsonObject("structure").getInt("qrcode_linhas_usar");
            int TAMANHO_FONTE = lstConfig.getJsonObject("structure").getInt("tamanho_fonte");
            String NOME_FONTE = lstConfig.getJsonObject("structure").getString("nome_fonte");
            PDFont fontPdf = null;
            int iCountLinhaPDF = 0;
            
            // This must run before the first getPageSize call so that the page box and every
            // offset use the configured dpi.
            ptPerInch = lstConfig.getJsonObject("structure").getInt("dpi");
            
            String ROOT_PATH_FMW = conf.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "fonts" + System.getProperty("file.separator");
            
            curPage = createPage(getPageSize(LAGURA_MM,ALTURA_MM));
            doc.addPage(curPage);

            pContentStream = new PDPageContentStream(doc,curPage);      
            try {
                // PDF coordinates grow upward from the bottom-left, so text starts at the page
                // height and each newLine moves down one leading.
                int iMarginY = mmToPt(ALTURA_MM);

                fontPdf = getNewFont(doc, ROOT_PATH_FMW, NOME_FONTE, false);
                pContentStream.setFont(fontPdf, TAMANHO_FONTE);
                pContentStream.beginText();
                pContentStream.newLineAtOffset(1, iMarginY);
                pContentStream.setLeading(mmToPt(ESPACAMENTO_LINHAS));//Espaçamento entre as linhas
                pContentStream.newLine();
                boolean bNegrito;
                for (String linha : lstExtrato){
                    
                    // A QR marker closes the text block, draws the image, and reopens text below
                    // it. If the image file does not exist, the marker is dropped with no output.
                    if (linha.startsWith("<QR_CODE>")) {
                        if( new File(imageQRCode).exists()){
                            pContentStream.newLine();
                            iCountLinhaPDF += 1;
                            pContentStream.endText();
                            // The image bottom sits below the lines already written plus the
                            // reserved QR lines. For example, with height 200 mm, count 10,
                            // qrcode_linhas_usar 8 and spacing 4 mm, y is mmToPt(200 - 18 * 4) =
                            // mmToPt(128).
                            pContentStream.drawImage(
                                PDImageXObject.createFromFile(imageQRCode, doc),
                                0,//x
                                mmToPt( ALTURA_MM - ( (iCountLinhaPDF + QR_CODE_LINHAS_USAR) * ESPACAMENTO_LINHAS) ),//y
                                mmToPt(lstConfig.getJsonObject("structure").getInt("qrcode_tamanho_mm")),//width
                                mmToPt(lstConfig.getJsonObject("structure").getInt("qrcode_tamanho_mm"))//height
                            );
                            // beginText resets the text matrix to the origin while the leading
                            // persists. newLine then moves down one leading, and the offset adds
                            // the height of the counted lines, so text resumes one leading below
                            // that height.
                            pContentStream.beginText();                                
                            pContentStream.newLine();
                            pContentStream.newLineAtOffset(1, mmToPt( ALTURA_MM - ( iCountLinhaPDF * ESPACAMENTO_LINHAS) ) );
                        }
                        // The counter grew by one only for the QR marker, so the image height is
                        // not counted toward LINHAS_POR_PAGINA.
                        continue;
                    }
                    
                    // Bold is detected after trimming, but every "<b>" in the line is removed, not
                    // only the leading one.
                    bNegrito = linha.trim().startsWith("<b>");
                    if (bNegrito) {
                        linha = linha.replace("<b>","");
                    }
                    // The font file is loaded and embedded again for every printed line, once per
                    // bold or regular choice.
                    fontPdf = getNewFont(doc, ROOT_PATH_FMW, NOME_FONTE, bNegrito);
                    pContentStream.setFont(fontPdf, TAMANHO_FONTE);
                    // A new page starts when the line limit is reached or on an explicit marker.
                    // The old stream must be ended and closed before a stream opens on the new
                    // page, and the font and leading have to be set again on it.
                    if (iCountLinhaPDF >= LINHAS_POR_PAGINA || linha.startsWith("<NEW_PAGE>")) {
                        iCountLinhaPDF = 0;
                        pContentStream.endText();
                        pContentStream.close();
                        curPage = createPage(getPageSize(LAGURA_MM,ALTURA_MM));
                        doc.addPage(curPage);
                        pContentStream = new PDPageContentStream(doc,curPage);                        
                        iMarginY = mmToPt(ALTURA_MM);
                        fontPdf = getNewFont(doc, ROOT_PATH_FMW, NOME_FONTE, bNegrito);
                        pContentStream.setFont(fontPdf, TAMANHO_FONTE);
                        pContentStream.beginText();
                        pContentStream.newLineAtOffset(1, iMarginY);
                        pContentStream.setLeading(mmToPt(ESPACAMENTO_LINHAS));//Espaco uns linhas das outras
                        pContentStream.newLine();
                        // The marker line itself is never printed, and it does not count as a line
                        // on the new page.
                        if (linha.startsWith("<NEW_PAGE>")) {
                            continue;
                        }
                    }
                    // The counter goes up only for text actually shown, and the page-break test
                    // above compares it against linhas_por_pagina.
                    iCountLinhaPDF += 1;
                    pContentStream.showText(linha);
                    pContentStream.newLine();
                }
            } finally {
                // Whatever stream is current, first page or later, is ended and closed even when a
                // line fails.
                pContentStream.endText();
                pContentStream.close();
            }
            joBuild.add("result", "+");
            joBuild.add("msg", "Página PDF gerada com sucesso");
            conf.addMsgToLog("generatePDFFile", "PDF gerado com sucesso");
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            System.out.println(errors.toString());
            joBuild.add("result", "-");
            joBuild.add("msg", errors.toString());
        }
        return joBuild.build();
    }   
    
    private int getLineQRCode(List<String> lst,ConfigurationApp conf){
        if (lst.contains("<QR_CODE>")) {
            for (int i = 0; i < lst.size(); i++){
                String string = lst.get(i);
                if (string.startsWith("<QR_CODE>")) {
                    return i + 1;
                }
            }
        }
        return 0;
    }
    
    /**
     * Returns an empty string on success, a fixed message when printing is aborted, or a failure
     * text. The PDF is closed by try-with-resources in every case.
     */
    public String printPDFFile(String fileNamePDF) {
        try (PDDocument pdf = PDDocument.load(new File(fileNamePDF))) {
            
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setJobName("LIVE PRINT - NFC-e - outros");
            printerJob.setPageable(new PDFPageable(pdf));
            
            System.out.println("Paginas: "+pdf.getNumberOfPages());
            // Each page is sent as its own print request on the same job, so a 3-page file makes 3
            // print calls with ranges 1-1, 2-2 and 3-3.
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                System.out.println("Imprimindo página... "+(i+1));
                PrintRequestAttributeSet printRequestAttributeSet =
                        new HashPrintRequestAttributeSet();
                printRequestAttributeSet.add(new PageRanges(i+1,i+1));
                printerJob.print(printRequestAttributeSet);
            }            
        }catch(PrinterAbortException ex){
            return "Impressão abortada pelo operador";
        }catch (Exception e) {
            e.printStackTrace();
            return "Falha em printPDFFile "+e.getMessage();
        }
        return "";
    }    
    
}
