/*
 * Builds a combo box listing the barcode type names, adding one item for each entry of TYPES in
 * array order.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;

public class FeaturesBarcodeDialog {

	/** The barcode types BarcodeElement draws. */
	private static final String[] TYPES = "Code39,Code128,QRCode,PDF417,2of7,3of9,Bookland,Codabar,Code128A,Code128B,Code128C,EAN128,EAN13,GlobalTradeItemNumber,Int2of5,Monarch,NW7,PostNet,RandomWeightUPCA,SCC14ShippingCode,ShipmentIdentificationNumber,SSCC18,Std2of5,UCC128,UPCA,USD3,USD4,USPS"
			.split(",");

	/**
	 * Each call returns a new combo, so no instance is shared between callers.
	 */
	public static ChartTypeComboBox createTypeCombo() {
		ChartTypeComboBox combo = new ChartTypeComboBox();
		for (int i = 0; i < TYPES.length; i++) {
			combo.addItem(TYPES[i]);
		}
		return combo;
	}
}
