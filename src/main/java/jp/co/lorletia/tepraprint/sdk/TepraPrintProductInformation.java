/*
 * Hard-coded tables of supported models: the product names matched against discovery data, a
 * name-to-model map, and per-model properties. getInformation builds a new map on each call,
 * holding command level, job resume support and a model number for the two known models, or null
 * for anything else, so callers must handle null.
 */
package jp.co.lorletia.tepraprint.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 対応プロダクトの情報です｡<br>
 */
public class TepraPrintProductInformation {

    /**
     * プリンターが通知するプロダクト名(TXTレコードのproduct、Bluetoothのデバイス名の先頭)を返します｡
     * @return 対応プロダクト名
     */
    public String[] getBonjourSupportModels() {
        return new String[] { "TEPRA PRO SR5900P", "TEPRA PRO SR5500P" };
    }

    /**
     * デバイス名に含まれる名前とモデルの対応を返します｡
     * @return 名前からモデルへのMap
     */
    public Map<String, String> getSupportModels() {
        Map<String, String> models = new HashMap<String, String>();
        models.put("SR5900P", "SR5900P");
        models.put("SR5500P", "SR5500P");
        return models;
    }

    /**
     * モデルの情報を返します｡
     * @param usbmdl モデル
     * @return Command Level、Resume Job、Model Number、未対応のモデルはnull
     */
    public Map<String, String> getInformation(String usbmdl) {
        Map<String, String> information = new HashMap<String, String>();
        // Matching is exact and case-sensitive; a null model falls through to the null return.
        if ("SR5900P".equals(usbmdl)) {
            information.put("Command Level", "3");
            information.put("Resume Job", "YES");
            information.put("Model Number", "4");
        } else if ("SR5500P".equals(usbmdl)) {
            information.put("Command Level", "1");
            information.put("Resume Job", "NO");
            information.put("Model Number", "5");
        } else {
            return null;
        }
        return information;
    }
}
