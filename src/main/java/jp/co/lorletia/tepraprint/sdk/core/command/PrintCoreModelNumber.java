/*
 * Printer model constants with their numeric codes; only SR5900P, code 4, is listed, and
 * valueOf(int) maps a number back.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

/**
 * プリンターのモデル番号です｡
 */
public enum PrintCoreModelNumber {
	PrintCoreModelNumberSR5900P(4);

	private final int value;

	PrintCoreModelNumber(int value) {
		this.value = value;
	}

	public int getIntValue() {
		return value;
	}

	/**
	 * @param value 値
	 * @return 値に対応する定数、無い場合はnull
	 */
	public static PrintCoreModelNumber valueOf(int value) {
		// Only 4 matches; any other number, 0 included, returns null.
		for (PrintCoreModelNumber item : values()) {
			if (item.getIntValue() == value) {
				return item;
			}
		}
		return null;
	}
}
