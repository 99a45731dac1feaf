/*
 * Sends the ImageRotate plugin's rotate action through the Cordova bridge with a source file URL,
 * a target file URL and the angle as a string, then reads the plugin's answer from the harness.
 * The success test decodes the written target to check its format, its swapped size and where each
 * colour went. The error test checks the answer text for a missing source, a missing target
 * folder, a non-numeric angle and an unknown action.
 */
package cdv.apolkingg8.ImageRotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galnelix.edocMobile.CordovaHarness;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap encoding and decoding work on real pixel data, so the file
 * written and read back holds actual colours for the checks below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRotateTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private final CordovaHarness app = new CordovaHarness();

    /**
     * Builds a three-string JSON array by concatenation; the angle is sent as a string, so a
     * non-numeric one like "right" still makes a valid argument array.
     */
    private void rotate(String callbackId, String source, String target, String degrees) {
        app.exec("ImageRotate", "rotate", callbackId,
                "[\"" + source + "\",\"" + target + "\",\"" + degrees + "\"]");
    }

    /** A 40x20 PNG: red on the left half, blue on the right. */
    private String redBluePng() throws Exception {
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // eraseColor paints every pixel red first, then the loop repaints columns 20 to 39 blue,
        // so x = 20 is the first blue column.
        for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) image.setPixel(x, y, Color.BLUE);
        File file = dir.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prefixing the absolute temp path gives a file: URL with three slashes, the form the
        // plugin is handed in every call here.
        return "file://" + file;
    }

    @Test
    public void rotatesAPngIntoATurnedJpeg() throws Exception {
        File target = new File(dir.getRoot(), "target.jpg");
        rotate("cb1", redBluePng(), "file://" + target, "90");
        // The success answer for cb1 carries the number 1.
        assertEquals("S01 cb1 n1", app.next());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads just the header to fill outMimeType without loading pixels,
        // showing the output is JPEG though the source is PNG.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        Bitmap rotated = BitmapFactory.decodeFile(target.getPath());
        // A 90-degree turn swaps the sides: 40 wide by 20 high becomes 20 wide by 40 high.
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        // turned clockwise: the red left half is now on top, the blue right half below
        int top = rotated.getPixel(10, 5), bottom = rotated.getPixel(10, 35);
        // Loose bounds rather than exact colours, since JPEG compression shifts values; the points
        // (10,5) and (10,35) sit well away from the red/blue edge at y = 20.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    @Test
    public void reportsErrors() throws Exception {
        String source = redBluePng();
        rotate("cbMissing", "file://" + dir.getRoot() + "/none.png", "file://" + dir.getRoot() + "/t.jpg", "90");
        // A missing source answers with the exception's simple class name.
        assertEquals("F09 cbMissing sFileNotFoundException", app.next());

        rotate("cbNoFolder", source, "file://" + dir.getRoot() + "/no/such/folder/t.jpg", "90");
        // An absent target folder gives the same answer, so the target's parent folders are not
        // created.
        assertEquals("F09 cbNoFolder sFileNotFoundException", app.next());

        rotate("cbAngle", source, "file://" + dir.getRoot() + "/t.jpg", "right");
        // A non-numeric angle answers with the number parser's own message.
        assertEquals("F09 cbAngle sFor input string: \"right\"", app.next());

        app.exec("ImageRotate", "flip", "cbAction", "[]");
        // An unknown action such as flip fails with a generic text.
        assertEquals("F09 cbAction sexecute fail!", app.next());
    }
}
