package com.valnerix.youtube.project.download;

import android.os.Environment;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaticProbe {
    void run() {
        System.out.println("ext " + Environment.getExternalStorageDirectory() + " const " + Constant.def_location_download + " exists " + new java.io.File(Constant.def_location_download).exists());
        SQLite db = SQLite.getInstance(RuntimeEnvironment.getApplication());
        db.insertDownloadItem(null, "u", ".mp4", 2, "s", "t", 1, "th", "/x", "loading");
        System.out.println("count " + db.getDownloadItemList().size());
    }
    @Test public void a() { run(); }
    @Test public void b() { run(); }
}
