/*
 * Thresholds gray values for printing: isDot treats 0 to 127 as a dot and 128 to 255 as blank,
 * whatever the static model and speed settings hold.
 */
package jp.co.lorletia.tepraprint.sdk;

/**
 * グレー値を印刷ドットに変換する二値化テーブルです｡<br>
 * モデルと印刷速度はテーブル選択のために保持します｡デフォルトテーブルはどのモデル、速度でも同じです｡
 */
public class TepraPrintBitmapBinarizer {

    public static boolean useDefaultTable = true;
    public static boolean isLowSpeed;
    private static int modelNumber;

    public static void setModelNumber(int number) {
        modelNumber = number;
    }

    /**
     * @param gray グレー値 0(黒)から255(白)
     * @return 印刷するドットならtrue
     */
    public static boolean isDot(int gray) {
        return gray < 128;
    }
}
