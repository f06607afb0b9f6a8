/*
 * Connection kinds used to restrict printer discovery, passed as an EnumSet.
 */
package jp.co.lorletia.tepraprint.sdk;

/**
 * プリンター検索の接続タイプです｡ConnectionTypeNetworkはBonjourとWi-Fi Directを含みます｡<br>
 */
public enum TepraPrintDiscoverConnectionType {
    ConnectionTypeAll,
    ConnectionTypeNetwork,
    ConnectionTypeBluetooth
}
