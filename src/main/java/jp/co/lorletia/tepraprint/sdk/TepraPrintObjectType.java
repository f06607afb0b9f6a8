/*
 * Two barcode kinds, one-dimensional and two-dimensional.
 */
package jp.co.lorletia.tepraprint.sdk;

/**
 * 印刷するバーコードオブジェクトの種類です｡<br>
 */
public enum TepraPrintObjectType {
    Barcode1D,
    Barcode2D
}
