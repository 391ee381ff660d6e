package com.dalrovo.tech.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.fcbe.R;
import com.dalrovo.tech.ui.fragment.MainFragment;

public class BrowserActivity extends ToolbarActivity {
    private String url;
    public void loadUrlFromIntent() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = "http://article.example/s/default";
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        loadUrlFromIntent();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content, MainFragment.newInstance(url),MainFragment.class.getSimpleName());
        transaction.commit();
    }
}
