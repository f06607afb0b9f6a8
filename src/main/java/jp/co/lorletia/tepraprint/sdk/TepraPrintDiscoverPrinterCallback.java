/*
 * App-side listener for discovery; each call passes the discoverer and a string map that describes
 * the printer found or lost.
 */
package jp.co.lorletia.tepraprint.sdk;

import java.util.Map;

/**
 * プリンター検索結果の通知を受けるインターフェースです｡アプリ側で実装します｡<br>
 */
public interface TepraPrintDiscoverPrinterCallback {

    void onFindPrinter(TepraPrintDiscoverPrinter discoverPrinter, Map<String, String> printerInfo);

    void onRemovePrinter(TepraPrintDiscoverPrinter discoverPrinter, Map<String, String> printerInfo);
}
