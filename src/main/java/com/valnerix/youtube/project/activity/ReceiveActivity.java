package com.valnerix.youtube.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.listener.DownloadListener;
import com.valnerix.youtube.project.model.SpinnerModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Opens the download dialog for a YouTube link shared as text
public class ReceiveActivity extends AppCompatActivity implements DownloadListener {

    private static final Pattern YOUTUBE_LINK =
            Pattern.compile("https://(www\\.youtube\\.com/watch\\?v=|youtu\\.be/)\\S+");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String text = null;
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        // A missing extra, or any share that is not plain text, is matched as empty input. That
        // never matches and ends in the toast.
        Matcher matcher = YOUTUBE_LINK.matcher(text == null ? "" : text);
        if (!matcher.find()) {
            Toast.makeText(this, R.string.toast_not_found_youtube_video, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // after a rotation the dialog comes back by itself
        if (savedInstanceState != null) {
            return;
        }
        DownloadDialog dialog = new DownloadDialog(this);
        Bundle args = new Bundle();
        // Passes only the matched link, not the rest of the shared text.
        args.putString("source_url", matcher.group());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    // Called by the dialog when it closes
    @Override
    public void onClickDownload(SpinnerModel spinnerModel, String name) {
        // Closes the activity whatever was chosen.
        finish();
    }
}
