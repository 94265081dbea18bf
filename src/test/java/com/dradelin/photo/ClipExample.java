package com.dradelin.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example, outside the plain test run: crops the picture file named by -Dpicture on a 1080 x 1920
 * screen and writes the screen to target/clip-screen.png and the 300 x 300 crop to target/clip.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ClipExample {
    @Test
    public void cropPicture() throws IOException {
        ImageClipView view = ImageClipViewTest.host();
        byte[] file = Files.readAllBytes(Paths.get(System.getProperty("picture")));
        view.setClipImage(BitmapFactory.decodeByteArray(file, 0, file.length), 300, 300);
        write(ImageClipViewTest.screen(view), "target/clip-screen.png");
        write(view.getClipBitmap(), "target/clip.png");
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + ")");
    }
}
