package ru.beltevo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Как лаунчер: intent запуска пакета и названная в нём активность. */
    private static Activity start() throws Exception {
        Intent it = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.beltevo.app");
        Class<? extends Activity> c = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, it).setup().get();
    }

    private static WebView web(Activity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    @Test
    public void launch() throws Exception {
        Activity a = start();
        assertTrue(a instanceof MainActivity);
        assertEquals(BuildConfig.SERVER + "/", shadowOf(web(a)).getLastLoadedUrl());
    }
}
