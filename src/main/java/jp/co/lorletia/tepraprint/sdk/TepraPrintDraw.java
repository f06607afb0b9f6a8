/*
 * Contract an app implements to give the page count and each page's size and margin in dots, and
 * to draw each page onto a Canvas for printing and for preview.
 */
package jp.co.lorletia.tepraprint.sdk;

import android.graphics.Canvas;

/**
 * 印刷とプレビューの描画を行うインターフェースです｡アプリ側で実装します｡<br>
 * ContentWidthはラベルの長さ(ドット)、ContentHeightはテープ幅方向のドット数です｡
 */
public interface TepraPrintDraw {

    int getNumberOfPages();

    void beginJob();

    void endJob();

    void beginPage(int pageIndex);

    void endPage();

    int getContentWidthForPage(int pageIndex);

    int getContentHeightForPage(int pageIndex);

    int getPreviewHeightForPage(int pageIndex);

    int getContentMarginForPage(int pageIndex);

    void drawContent(Canvas canvas, int pageIndex);

    void drawContentForPreview(Canvas canvas, int pageIndex);
}
