package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import server.StationServer;

/**
 * The start command (see README): the host boots the app's application and launches one activity
 * (-Dactivity=class name, MainActivity by default) with native graphics, writes a PNG of its window
 * to target/screens/ and prints the texts shown. The app talks to the stand-in server of stubs/
 * unless -Dsylelin.api.url names another. Kept out of the test run by pom.xml.
 */
@RunWith(StartScreen.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    /** Boots the manifest's application. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /** Starts the manifest's content providers (Firebase's init provider) before the application, as Android does. */
        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            // The app keeps its HTTP client for the run: unless -Dsylelin.api.url names a server, it is the run's one
            // stand-in server (stubs/server), started in the sandbox where the tests read it, and each test finds it
            // as its data file has it.
            Class<?> server = sandbox.getRobolectricClassLoader().loadClass(StationServer.class.getName());
            if (System.getProperty("sylelin.api.url") == null) server.getMethod("shared").invoke(null);
            server.getMethod("resetShared").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    static boolean isBuilt(String name) {
        try {
            Class.forName(name, false, StartScreen.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("Server: " + System.getProperty("sylelin.api.url"));
        String name = System.getProperty("activity", "fr.sylelin.android.MainActivity");
        if (!isBuilt(name)) {
            System.out.println(name + " is not built yet: nothing to launch");
            return;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + ": " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
