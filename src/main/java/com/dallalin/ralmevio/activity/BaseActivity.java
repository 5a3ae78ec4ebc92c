/*
 * Gives subclasses a shared screen frame: a title text, a back and a forward button, and a content
 * FrameLayout into which every setContentView overload here puts the subclass's layout.
 * super.onCreate must run before any setContentView, setTitle or button call, since those use
 * views found there. Clicks with the two button ids go to overridable hooks, and the back hook
 * defaults to onBackPressed.
 */
package com.dallalin.ralmevio.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralmevio.live2d.R;

/**
 * 底层，里面自带一个带有左入右出按钮和标题的View用于显示
 *
 */
public class BaseActivity extends AppCompatActivity
        implements View.OnClickListener {

    private Button backButton;
    private Button forwardButton;
    private TextView titleView;
    private FrameLayout contentLayout;

    /**
     * Does nothing if the header has no back button; hiding uses INVISIBLE, so the button keeps
     * its space in the header.
     */
    protected void showBackButton(int resId, boolean show){
        if(backButton != null){
            if(show){
                backButton.setText(resId);
                backButton.setVisibility(View.VISIBLE);
            }else{
                backButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** 返回按钮被单击的时候调用，默认调用OnBackPressed*/
    protected void onBackButtonClick(View base){
        onBackPressed();
    }

    protected void showForwardButton(int resId, boolean flag){
        if(forwardButton != null){
            if(flag){
                forwardButton.setVisibility(View.VISIBLE);
                forwardButton.setText(resId);
            }else{
                forwardButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Empty hook; a subclass overrides it to act on forward clicks.
     */
    protected void onForwardButtonClick(View base){

    }

    @Override
    public void onClick(View v){
        // Clicks from views with other ids fall through and are ignored.
        switch(v.getId()){
            case R.id.button_backward:
                onBackButtonClick(v);
                break;
            case R.id.button_forward:
                onForwardButtonClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the parent method directly because this class's override writes into
        // contentLayout, which is still null at this point.
        super.setContentView(R.layout.act_base);
        titleView = (TextView) findViewById(R.id.text_title);
        backButton = (Button) findViewById(R.id.button_backward);
        forwardButton = (Button) findViewById(R.id.button_forward);
        contentLayout = (FrameLayout) findViewById(R.id.layout_content);
    }

    public void setContentView(int layoutResID){
        // Old content is removed first so repeated calls replace the content instead of stacking
        // it; onContentChanged then raises the same notice as Activity.setContentView.
        contentLayout.removeAllViews();
        View.inflate(this, layoutResID, contentLayout);
        onContentChanged();
    }

    public void setContentView(View view){
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        onContentChanged();
    }

    public void setContentView(View view, ViewGroup.LayoutParams params){
        contentLayout.removeAllViews();
        contentLayout.addView(view, params);
        onContentChanged();
    }

    /**
     * Writes to the header text view instead of the window title.
     */
    public void setTitle(int resId){
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title){
        titleView.setText(title);
    }

    /**
     * The argument is applied directly as a color value, not resolved as a resource.
     */
    public void setTitleColor(int colorId){
        titleView.setTextColor(colorId);
    }
}
