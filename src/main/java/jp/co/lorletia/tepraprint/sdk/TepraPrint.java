/*
 * Wraps one printer for the app. It holds the app Context and its own PrintController, and
 * registers itself as that controller's caller. Setting printer information and reading device
 * information are passed straight to that controller.
 */
package jp.co.lorletia.tepraprint.sdk;

import android.content.Context;

import java.util.Map;

import jp.co.lorletia.tepraprint.sdk.android.androidcore.PrintController;

/**
 * 1台のプリンターを扱うクラスです｡<br>
 */
public class TepraPrint {

    private Context _context;
    private PrintController _printController;

    public TepraPrint(Context context) {
        _context = context;
        _printController = new PrintController();
        _printController.setCaller(this);
    }

    public Context getContext() {
        return _context;
    }

    /**
     * 接続するプリンターを設定します｡
     * @param printerInfo TepraPrintDiscoverPrinterが通知したプリンター情報
     */
    public void setPrinterInformation(Map<String, String> printerInfo) {
        _printController.setPrinterInformation(printerInfo);
    }

    /**
     * プリンターからデバイス情報を取得します｡
     * @return デバイス情報、取得できない場合はnull
     */
    public Map<String, String> getDeviceInformation() {
        return _printController.getDeviceInformation();
    }
}
