/*
 * Phases of an exchange with a printer, each carrying a fixed int from 0 to 4 that getIntValue
 * returns.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

/**
 * プリンターとのやり取りのフェーズです｡
 */
public enum DevicePhase {
	DevicePhaseIdle(0),
	DevicePhaseOccupation(1),
	DevicePhasePrinting(2),
	DevicePhasePrintProcessing(3),
	DevicePhaseTapeFeeding(4);

	private final int value;

	DevicePhase(int value) {
		this.value = value;
	}

	public int getIntValue() {
		return value;
	}
}
