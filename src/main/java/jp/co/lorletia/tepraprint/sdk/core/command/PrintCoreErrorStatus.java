/*
 * Holds one printing error constant, whose code is the fixed value -7.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

/**
 * 印刷のエラーステータスです｡
 */
public enum PrintCoreErrorStatus {
	PrintCoreErrorStatusOtherUsing(-7);

	private final int value;

	PrintCoreErrorStatus(int value) {
		this.value = value;
	}

	public int getIntValue() {
		return value;
	}
}
