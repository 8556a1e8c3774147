package com.lanranex.photoquestion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (left out of the test run): signs in the sample account, writes a
 * few sample questions as the backend would, starts MainActivity, prints the texts it shows and
 * saves a screenshot to target/screenshot.png.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        put("Theme/0000/Name", "No theme");
        put("Theme/0001/Name", "Nature");
        question(OTHER, "q1", "Ann", "What flower is this? #garden", 1500000000000L);
        question(ME, "q2", "Me Myself", "Which bridge is this?", 1500000100000L);
        put("queryList/" + OTHER + "/q1/sTemeCode", "0001");
        MainActivity main = startMain();
        View screen = main.getWindow().getDecorView();
        System.out.println("MainActivity shows: " + texts(screen));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
