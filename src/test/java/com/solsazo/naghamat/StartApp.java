package com.solsazo.naghamat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: `mvn -q test -Dtest=StartApp` launches Audio515176 through its launcher intent on
 * Robolectric, lets it settle, writes target/screenshot.png and prints the rows and the player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        Audio515176 activity = Host.launch(null).get();
        File file = screenshot(activity, new File("target/screenshot.png"));
        for (int i = 0; i < activity.recyclerView.getAdapter().getItemCount(); i++)
            System.out.println("row " + i + ": " + ((TextView) Host.row(activity, i).findViewById(R.id.row_title)).getText());
        System.out.println("title: " + Host.text(activity, R.id.track_title));
        System.out.println("times: " + Host.text(activity, R.id.time_current) + " / " + Host.text(activity, R.id.time_total));
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** Draws the whole window (action bar, list and controls) into a PNG file. */
    static File screenshot(Audio515176 activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
