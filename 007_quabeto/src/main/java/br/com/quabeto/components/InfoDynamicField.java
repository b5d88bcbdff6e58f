/*
 * Plain data holder describing one dynamically built input field: its label caption, name, whether
 * it is required, its minimum and maximum size and an integer type code. It only stores these
 * values and applies none of them itself.
 */
package br.com.quabeto.components;

public class InfoDynamicField{
	private String label_caption;
	private String name;
	private boolean isRequired;
	private int maxSize;
	private int type;
	private int minSize;
	
	public int getMinSize() {
		return minSize;
	}

	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMaxSize() {
		return maxSize;
	}
	
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	
	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public String getLabel_caption() {
		return label_caption;
	}

	public void setLabel_caption(String label_caption) {
		this.label_caption = label_caption;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
