/*
 * Printer state constants numbered 0 to 2; valueOf(int) maps a raw state number back, so callers
 * can test the state with the enum.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

/**
 * プリンターの状態(ステータスのST)です｡
 */
public enum PrintCoreStatus {
	PrintCoreStatusIdle(0),
	PrintCoreStatusPrinting(1),
	PrintCoreStatusFeeding(2);

	private final int value;

	PrintCoreStatus(int value) {
		this.value = value;
	}

	public int getIntValue() {
		return value;
	}

	/**
	 * @param value 値
	 * @return 値に対応する定数、無い場合はnull
	 */
	public static PrintCoreStatus valueOf(int value) {
		// A number above 2 or below 0 matches nothing and gives null rather than throwing.
		for (PrintCoreStatus item : values()) {
			if (item.getIntValue() == value) {
				return item;
			}
		}
		return null;
	}
}
