package com.valnerix.youtube.project.download;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.AppRun;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.DownloadService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadProbe {
    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    @Test
    public void probe() {
        Application app = RuntimeEnvironment.getApplication();
        
        
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IBinder binder = Robolectric.setupService(FileDownloadService.SeparateProcessService.class)
                .onBind(new Intent(app, FileDownloadService.SeparateProcessService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);

        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.waitFor(() -> {
            RecyclerView videos = main.findViewById(R.id.rv_videos);
            return videos != null && videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0;
        });
        RecyclerView videos = main.findViewById(R.id.rv_videos);
        layout(videos);
        videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ic_action_2).performClick();
        AppRun.waitFor(() -> false);
        DownloadDialog dialog = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DownloadDialog) dialog = (DownloadDialog) f;
        System.out.println("dialog " + dialog);
        View root = dialog.getDialog().getWindow().getDecorView();
        layout(root);
        AppRun.waitFor(() -> false);
        layout(root);
        System.out.println(AppRun.screenText(root));
        RecyclerView rv = root.findViewById(R.id.rv_videos);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        layout(root);
        System.out.println(AppRun.screenText(root));
        root.findViewById(R.id.btn_download).performClick();
        Intent svc = shadowOf(main).getNextStartedService();
        System.out.println("service " + svc);
        for (DownloadItem i : SQLite.getInstance(app).getDownloadItemList())
            System.out.println(i.getUid() + " " + i.getStatus() + " " + i.getUrl() + " " + i.getAudioStream() + " " + i.getLocation() + " " + i.getTitle() + i.getMime());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DownloadService s = Robolectric.buildService(DownloadService.class, svc).create().startCommand(0, 1).get();
        AppRun.waitFor(() -> { org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); return SQLite.getInstance(app).getDownloadItemList().get(0).getStatus().equals("downloaded"); });
        for (DownloadItem i : SQLite.getInstance(app).getDownloadItemList())
            System.out.println(i.getUid() + " " + i.getStatus() + " " + i.isMerged() + " " + i.getLocation() + " " + i.getTitle() + i.getMime());
    }
}
