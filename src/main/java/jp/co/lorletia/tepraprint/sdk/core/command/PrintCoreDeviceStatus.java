/*
 * Printer error constants numbered 0 to 3, with 0 for no error; valueOf(int) turns a raw number
 * back into its constant.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

/**
 * プリンターのエラー(ステータスのER)です｡
 */
public enum PrintCoreDeviceStatus {
	PrintCoreDeviceStatusNoError(0),
	PrintCoreDeviceStatusCoverOpen(1),
	PrintCoreDeviceStatusNoTape(2),
	PrintCoreDeviceStatusTapeEjectError(3);

	private final int value;

	PrintCoreDeviceStatus(int value) {
		this.value = value;
	}

	public int getIntValue() {
		return value;
	}

	/**
	 * @param value 値
	 * @return 値に対応する定数、無い場合はnull
	 */
	public static PrintCoreDeviceStatus valueOf(int value) {
		// Linear scan over the four constants; 4 or -1 finds no match and returns null.
		for (PrintCoreDeviceStatus item : values()) {
			if (item.getIntValue() == value) {
				return item;
			}
		}
		return null;
	}
}
