package com.dalrovo.tech.ui.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fcbe.R;

public class ToolbarActivity extends AppCompatActivity{
    private TextView titleView;
    private boolean showTitle;
    public void setTitleText(String title){
        if(titleView!=null){
            titleView.setText(title);
        }
    }
    protected void applyBackIcon(){
        Drawable backIcon = ContextCompat.getDrawable(this,R.drawable.abc_ic_ab_back_material);
        if(backIcon!=null){
            backIcon.setColorFilter(ContextCompat.getColor(this,R.color.dimGray), PorterDuff.Mode.SRC_ATOP);
            if(getSupportActionBar()!=null){
                getSupportActionBar().setHomeAsUpIndicator(backIcon);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle = getResources().getBoolean(R.bool.show_title);
        titleView = new TextView(this);
        titleView.setTextSize(16);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setVisibility(showTitle?View.VISIBLE:View.GONE);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(titleView);
            applyBackIcon();
            String showActionBar = getResources().getString(R.string.show_actionbar);
            boolean show = false;
            try{
                show = Integer.parseInt(showActionBar)==1;
            }catch (Exception e){

            }
            if(show){
                getSupportActionBar().show();
            }else{
                getSupportActionBar().hide();
            }
        }
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }
}
