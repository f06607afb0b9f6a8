/*
 * Operations the app should take next, each with a fixed code: 0 for none and a negative number
 * for each blocking case. valueOf(int) maps a code back to its constant by a linear scan of
 * values().
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

/**
 * ステータスから判断した、アプリが次に行うオペレーションです｡
 */
public enum OperationMode {
	OperationModeNone(0),
	OperationModeCoverOpen(-4),
	OperationModeOtherUsing(-6),
	OperationModeBusy(-7),
	OperationModeNoTape(-8),
	OperationModeTapeWidthMismatch(-9),
	OperationModeDeviceError(-10),
	OperationModeReprint(-11),
	OperationModeDeviceErrorReprint(-12);

	private final int value;

	OperationMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @param value 値
	 * @return 値に対応する定数、無い場合はnull
	 */
	public static OperationMode valueOf(int value) {
		// A code not listed here, such as -5 or 1, matches nothing and falls through to null, so
		// callers must check the result.
		for (OperationMode item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		return null;
	}
}
