/*
 * Interface through which print and tape-feed progress reach the app; the suspend and abort calls
 * carry error and device status codes alongside the TepraPrint concerned.
 */
package jp.co.lorletia.tepraprint.sdk;

/**
 * 印刷とテープ送りの進行の通知を受けるインターフェースです｡アプリ側で実装します｡<br>
 * フェーズ: 1 準備、2 データ送信、3 印刷終了、4 完了
 */
public interface TepraPrintCallback {

    void onChangePrintOperationPhase(TepraPrint lwPrint, int jobPhase);

    void onSuspendPrintOperation(TepraPrint lwPrint, int errorStatus, int deviceStatus);

    void onAbortPrintOperation(TepraPrint lwPrint, int errorStatus, int deviceStatus);

    void onChangeTapeFeedOperationPhase(TepraPrint lwPrint, int jobPhase);

    void onAbortTapeFeedOperation(TepraPrint lwPrint, int errorStatus, int deviceStatus);
}
