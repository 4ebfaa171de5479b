package com.example.bandwidthbuddy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.example.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stand-in server, saves its address as the app's server, starts the app under
 * Robolectric, prints the texts on its screen and writes target/screen.png. A launcher, not a
 * test: the default test run leaves it out (README, "Run").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start();
        AppServiceConfig.saveBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
        // setup() takes the activity through create, start and resume before the screen is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        View screen = activity.getWindow().getDecorView();
        for (TextView view : Ui.texts(screen)) {
            // An empty view prints its hint instead. A view with no text and no hint prints
            // "null", from String.valueOf.
            String text = view.getText().length() > 0 ? view.getText().toString() : String.valueOf(view.getHint());
            System.out.println("[screen] " + text);
        }
        // Needs a laid-out screen: Bitmap.createBitmap throws on a width or height of zero. The
        // NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target directory must already exist,
        // or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("[screen] written to " + png.getAbsolutePath());
        server.stop();
    }
}
