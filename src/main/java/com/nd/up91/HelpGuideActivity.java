/*
 * Help guide screen that closes itself once the ScrollLayout reports that scrolling has ended.
 */
package com.nd.up91;

import android.app.Activity;
import android.os.Bundle;

import com.nd.up91.p14.R;
import com.nd.up91.widget.ScrollLayout;

/**
 * 帮助指南
 * 
 */
public class HelpGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        ScrollLayout sl = (ScrollLayout) findViewById(R.id.scrollLayout);
        sl.setEndScrollListener(new ScrollLayout.IEndScrollListener() {
            @Override
            public void onEndScroll() {
                finish();
            }
        });
    }
    
    @Override
    public void finish() {
        // Every way of finishing, including the end of scrolling, returns result code 1 to the
        // caller.
        setResult(1);
        super.finish();
    }
}
