/*
 * Plain mutable holder with no validation for a description, a file name and a flag marking the
 * file as an NFC-e; fields stay null or false until set.
 */
package br.com.quabeto.pdv.beans;

/**
 * Arquivo (PDF) gerado na venda, oferecido para imprimir, abrir ou enviar
 */
public class BeanFilesGeneratedOnSale {

	private String description;
	private String fileName;
	private boolean NFCe;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isNFCe() {
		return NFCe;
	}

	public void setNFCe(boolean nFCe) {
		NFCe = nFCe;
	}
}
