/*
 * A TepraPrintDraw for tests that gives every page the same size, the same preview height and no
 * margin, and draws the same black rectangle for print and for preview. The job and page hooks do
 * nothing, so no state is kept between calls.
 */
package jp.co.lorletia.tepraprint.sdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/** Test labels: page n fills rects[n - 1] black on a label of length x height dots. */
public class RectangleDraw implements TepraPrintDraw {

    /**
     * length is returned as each page's content width, and height as both its content and preview
     * height.
     */
    public final int length, height;
    public final Rect[] rects;

    public RectangleDraw(int length, int height, Rect... rects) {
        this.length = length;
        this.height = height;
        this.rects = rects;
    }

    /**
     * Two rectangles make a two-page job; an empty array makes a job of zero pages.
     */
    @Override public int getNumberOfPages() { return rects.length; }
    @Override public void beginJob() { }
    @Override public void endJob() { }
    @Override public void beginPage(int page) { }
    @Override public void endPage() { }
    @Override public int getContentWidthForPage(int page) { return length; }
    @Override public int getContentHeightForPage(int page) { return height; }
    @Override public int getPreviewHeightForPage(int page) { return height; }
    @Override public int getContentMarginForPage(int page) { return 0; }

    @Override
    public void drawContent(Canvas canvas, int page) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Pages count from 1, so page 1 uses rects[0]; page 0 or a page above rects.length throws
        // ArrayIndexOutOfBoundsException.
        canvas.drawRect(rects[page - 1], paint);
    }

    @Override
    public void drawContentForPreview(Canvas canvas, int page) {
        drawContent(canvas, page);
    }
}
