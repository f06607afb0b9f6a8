/*
 * Checks that PrintController.getPreviewImages renders one bitmap per page of the draw callback,
 * sized to the page and showing only what that page draws.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.lorletia.tepraprint.sdk.RectangleDraw;
import jp.co.lorletia.tepraprint.sdk.TepraPrint;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Test
    public void previewsShowWhatEachPageDraws() {
        PrintController controller = new PrintController();
        controller.setCaller(new TepraPrint(RuntimeEnvironment.getApplication()));
        Map<String, String> offline = new HashMap<>();
        offline.put("type", "offline");
        // The printer information holds only a type of offline, and no printer is started in this
        // test.
        controller.setPrinterInformation(offline);
        // Two 80 by 40 pages: the first fills columns 0 to 20 and the second columns 60 to 80,
        // each over all 40 rows.
        controller.setDrawCallback(new RectangleDraw(80, 40, new Rect(0, 0, 20, 40), new Rect(60, 0, 80, 40)));

        List<Bitmap> previews = controller.getPreviewImages();

        assertEquals(2, previews.size());
        assertEquals(80, previews.get(0).getWidth());
        assertEquals(40, previews.get(0).getHeight());
        // (10, 20) lies inside the first rectangle and (70, 20) inside the second; pixels a page
        // does not draw stay transparent rather than white.
        assertEquals(Color.BLACK, previews.get(0).getPixel(10, 20));
        assertEquals(Color.TRANSPARENT, previews.get(0).getPixel(70, 20));
        assertEquals(Color.TRANSPARENT, previews.get(1).getPixel(10, 20));
        assertEquals(Color.BLACK, previews.get(1).getPixel(70, 20));
    }
}
