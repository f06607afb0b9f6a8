/*
 * Three kinds of request made to a printer: printing, tape feed and tape width.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

/**
 * ステータスを確認する目的の操作です｡DemandOperationTapeWidthはステータスの問い合わせです｡
 */
public enum DemandOperation {
	DemandOperationPrint,
	DemandOperationTapeFeed,
	DemandOperationTapeWidth
}
