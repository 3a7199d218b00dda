/*
 * Checks how images load and lay out. pictures serves one page holding a 40×30 PNG inside a link,
 * a 10×8 PNG, and an image that is not served. The tests read the images' sizes from the page's
 * element arrays. They also switch image display off and on with # *, and save the focused image
 * to the file system. png draws a blank RGB image of the given size with ImageIO.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageTest extends BrowserTest {
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is all black; only its width and height matter to the tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private byte[] pictures() throws Exception {
        byte[] big = png(40, 30);
        server.answer("/big.png", 200, "image/png", big, null);
        server.answer("/small.png", 200, "image/png", png(10, 8), null);
        server.page("/pics", "Pictures", "<p><a href=\"/x\"><img src=\"big.png\" alt=\"Big\"/></a> <img src=\"small.png\"/>"
                + " <img src=\"gone.png\" alt=\"Gone\"/></p>");
        // The big PNG's bytes are returned so the save test can compare them.
        return big;
    }

    @Test
    public void imagesAreLoadedAndLaidOutAtTheirSizeAndAMissingOneKeepsItsFrame() throws Exception {
        pictures();
        open("/pics");
        ImageCache p = page();
        int big = element(4, 6);
        // The three images are consecutive elements, counted from the first one that element(4, 6)
        // finds.
        int small = big + 1;
        assertEquals(40, p.shortBufB[big]);
        assertEquals(30, p.intBufB[big]);
        // A loaded image has its pixel width in pivotWidths, while the image that failed to load
        // has -1.
        assertEquals(40, p.pivotWidths[big]);
        assertEquals(10, p.shortBufB[small]);
        assertEquals(8, p.intBufB[small]);
        assertNotNull(p.images.elementAt(p.indexArray[1]));
        int gone = small + 1;
        assertEquals(-1, p.pivotWidths[gone]);
        // The missing image still takes a frame of positive width in the layout.
        assertTrue(p.shortBufB[gone] > 0);
        assertNull(p.imageData.elementAt(p.indexArray[2]));
    }

    @Test
    public void noImagesModeFetchesNoImageAndSwitchesBack() throws Exception {
        pictures();
        Phone.keys('#', '*');
        // After # *, displayMode is 0, and the page is then loaded without any request for
        // big.png.
        assertEquals(0, BrowserConfig.displayMode);
        open("/pics");
        assertEquals(0, server.to("/big.png").size());
        Phone.keys('#', '*');
        // Switching back reloads the page, which brings exactly one request for big.png.
        waitLoaded();
        assertEquals(1, BrowserConfig.displayMode);
        assertEquals(1, server.to("/big.png").size());
    }

    @Test
    public void saveImageWritesTheFocusedImage() throws Exception {
        byte[] big = pictures();
        // A 10000-byte file already stands at the target. Waiting for the length of the PNG shows
        // the file is replaced, not appended to.
        Files.write(new File(files, "c/big.png").toPath(), new byte[10000]);
        open("/pics");
        Phone.key(-2);
        Phone.app().sendEvent((byte) 61);
        Phone.waitFor("the file", new Phone.Condition() {
            public boolean ok() {
                return new File(files, "c/big.png").length() == big.length;
            }
        });
        assertArrayEquals(big, Files.readAllBytes(new File(files, "c/big.png").toPath()));
    }
}
