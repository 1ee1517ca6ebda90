/*
 * Starts the app at LauncherActivity in an AppHost, lets it run, and then describes the activity
 * that run returns. It prints the activity's visible texts, then the texts of any dialog that is
 * still showing, and saves a PNG of the activity window alone. NATIVE graphics mode makes drawing
 * produce real pixels. The qualifiers give 360x640 dp at xhdpi, which is twice that in pixels:
 * 720x1280.
 */
package belrevik.influxaudiobook;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import belrevik.influxaudiobook.activity.LauncherActivity;

/**
 * The start example: runs the app from LauncherActivity as a device would, then prints the texts
 * of the screen it reached and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.start(LauncherActivity.class);
        Activity screen = host.run(4000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so only a dialog that is still
        // showing replaces the activity window.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();

        System.out.println("Tela: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        // This check keeps the activity's texts from printing twice when no dialog is showing.
        if (root != screen.getWindow().getDecorView()) {
            printTexts(root);
        }

        View decor = screen.getWindow().getDecorView();
        // A width or height of zero, as before layout, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Imagem: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first, and a view that is not VISIBLE hides its whole subtree. Any
     * TextView subclass counts. An empty one prints its hint in brackets, so a hint of E-mail
     * prints [E-mail], and one with neither text nor hint prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
