/*
 * Checks three CommandFilter steps: choosing an operation mode from the demanded operation, device
 * phase, core status, device status and model; framing the page environment command with its
 * checksum; and packing a gray bitmap into 1-bit raster rows. The operation rules also depend on
 * the loaded tape width from setLwStatus and the asked width from setPrintParameters, both set by
 * the filter helper.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

import static jp.co.lorletia.tepraprint.sdk.core.command.DemandOperation.DemandOperationPrint;
import static jp.co.lorletia.tepraprint.sdk.core.command.DemandOperation.DemandOperationTapeFeed;
import static jp.co.lorletia.tepraprint.sdk.core.command.DemandOperation.DemandOperationTapeWidth;
import static jp.co.lorletia.tepraprint.sdk.core.command.DevicePhase.DevicePhaseIdle;
import static jp.co.lorletia.tepraprint.sdk.core.command.DevicePhase.DevicePhaseOccupation;
import static jp.co.lorletia.tepraprint.sdk.core.command.DevicePhase.DevicePhasePrintProcessing;
import static jp.co.lorletia.tepraprint.sdk.core.command.DevicePhase.DevicePhaseTapeFeeding;
import static jp.co.lorletia.tepraprint.sdk.core.command.OperationMode.*;
import static jp.co.lorletia.tepraprint.sdk.core.command.PrintCoreDeviceStatus.*;
import static jp.co.lorletia.tepraprint.sdk.core.command.PrintCoreStatus.PrintCoreStatusIdle;
import static jp.co.lorletia.tepraprint.sdk.core.command.PrintCoreStatus.PrintCoreStatusPrinting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CommandFilterTest {

    private static final PrintCoreModelNumber MODEL = PrintCoreModelNumber.PrintCoreModelNumberSR5900P;

    /**
     * TW is the loaded width the printer reports, with 0 meaning no tape; ParameterKeyTapeWidth is
     * the width the job asks for.
     */
    private static CommandFilter filter(int loadedWidth, int askedWidth) {
        CommandFilter filter = new CommandFilter();
        filter.setLwStatus(Collections.singletonMap("TW", loadedWidth));
        filter.setPrintParameters(Collections.singletonMap("ParameterKeyTapeWidth", askedWidth));
        return filter;
    }

    @Test
    public void operationRules() {
        CommandFilter f = filter(4, 4);
        // the reserve was refused
        assertEquals(OperationModeCoverOpen, f.getOperationFromStatus(DemandOperationPrint, DevicePhaseOccupation, PrintCoreStatusIdle, PrintCoreDeviceStatusCoverOpen, MODEL));
        assertEquals(OperationModeOtherUsing, f.getOperationFromStatus(DemandOperationPrint, DevicePhaseOccupation, PrintCoreStatusIdle, PrintCoreDeviceStatusNoError, MODEL));
        // errors: reprint while a print runs, else by the error
        assertEquals(OperationModeReprint, f.getOperationFromStatus(DemandOperationPrint, DevicePhasePrintProcessing, PrintCoreStatusPrinting, PrintCoreDeviceStatusNoTape, MODEL));
        assertEquals(OperationModeNoTape, f.getOperationFromStatus(DemandOperationTapeFeed, DevicePhaseTapeFeeding, PrintCoreStatusIdle, PrintCoreDeviceStatusNoTape, MODEL));
        assertEquals(OperationModeCoverOpen, f.getOperationFromStatus(DemandOperationPrint, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusCoverOpen, MODEL));
        assertEquals(OperationModeDeviceError, f.getOperationFromStatus(DemandOperationPrint, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusTapeEjectError, MODEL));
        // A null device status counts as a device error.
        assertEquals(OperationModeDeviceError, f.getOperationFromStatus(DemandOperationPrint, DevicePhaseIdle, PrintCoreStatusIdle, null, MODEL));
        // no error
        assertEquals(OperationModeBusy, f.getOperationFromStatus(DemandOperationTapeFeed, DevicePhaseIdle, PrintCoreStatusPrinting, PrintCoreDeviceStatusNoError, MODEL));
        assertEquals(OperationModeNone, f.getOperationFromStatus(DemandOperationPrint, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusNoError, MODEL));
        // A loaded width of 4 against an asked width of 6 gives a width mismatch.
        assertEquals(OperationModeTapeWidthMismatch, filter(4, 6).getOperationFromStatus(DemandOperationPrint, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusNoError, MODEL));
        CommandFilter noTape = filter(0, 4);
        assertEquals(OperationModeNoTape, noTape.getOperationFromStatus(DemandOperationPrint, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusNoError, MODEL));
        assertEquals(OperationModeNoTape, noTape.getOperationFromStatus(DemandOperationTapeWidth, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusNoError, MODEL));
        // With TW 0, a print or a width query reports no tape, but a tape feed goes ahead.
        assertEquals(OperationModeNone, noTape.getOperationFromStatus(DemandOperationTapeFeed, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusNoError, MODEL));
        // no tape width known yet: no judgement on it
        assertEquals(OperationModeNone, new CommandFilter().getOperationFromStatus(DemandOperationTapeWidth, DevicePhaseIdle, PrintCoreStatusIdle, PrintCoreDeviceStatusNoError, MODEL));
    }

    @Test
    public void pageEnvironmentIsFramedWithChecksum() {
        byte[] out = new byte[32];
        // The command is written into a 32-byte buffer, and the call returns the number of bytes
        // used, 13 here.
        int length = new CommandFilter().createPageEnvironmentCommand(out, 300, 64, 2, 3);
        // 1B 7B n 'L' 300 64 2 level sum 7D, numbers low byte first
        assertArrayEquals(new byte[] { 0x1B, 0x7B, 10, 'L', 44, 1, 64, 0, 2, 0, 3, (byte) ('L' + 44 + 1 + 64 + 2 + 3), 0x7D },
                Arrays.copyOf(out, length));
    }

    @Test
    public void rasterPacksTopBitFirstAndDarkPixelsOnly() {
        CommandFilter f = new CommandFilter();
        // two rows of 10 pixels: a dot where gray < 128
        byte[] src = new byte[20];
        // Every pixel starts white (255), so only the four set below can make dots; 127 counts as
        // dark and 128 does not.
        Arrays.fill(src, (byte) 255);
        src[0] = 0;
        src[9] = 127;
        src[10] = (byte) 128;
        src[17] = 10;
        // dst starts as all ones, so the expected zeros show that unset bits and each row's
        // padding bits are written too.
        byte[] dst = { -1, -1, -1, -1 };
        assertEquals(0, f.convertBitmapToRaster(10, 2, src, dst));
        // Each 10-pixel row takes two bytes. In row 0, pixel 0 is the top bit of byte 0 and pixel
        // 9 is bit 0x40 of byte 1. In row 1, pixel 0 is 128 and makes no dot, while pixel 7 is the
        // low bit of byte 2.
        assertArrayEquals(new byte[] { (byte) 0x80, 0x40, 0x01, 0x00 }, dst);
        // Three rows would need 30 source bytes, and two rows need 4 destination bytes; with only
        // 20 and 3 bytes given, each call returns -1.
        assertEquals(-1, f.convertBitmapToRaster(10, 3, src, new byte[6]));
        assertEquals(-1, f.convertBitmapToRaster(10, 2, src, new byte[3]));
    }
}
