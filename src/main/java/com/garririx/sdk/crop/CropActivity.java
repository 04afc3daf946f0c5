/*
 * Full-screen crop screen built in code: a black base layout holding a ClipImageView, a blue title
 * bar and a white bar with a confirm button. onCreate takes the source bitmap from
 * CropImageHelper.current, shrinks large images before giving them to the clip view, and prepares
 * a progress dialog. Pressing confirm shows that dialog and hands cropView and progressDialog to
 * SaveCroppedRunnable on a worker thread, which saves the result and finishes the activity.
 */
package com.garririx.sdk.crop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

public class CropActivity extends Activity {
    /**
     * Set by initLayout and later read by SaveCroppedRunnable to clip the image.
     */
    ClipImageView cropView;

    /**
     * Shown by ConfirmClickListener and dismissed by SaveCroppedRunnable.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before setContentView, which initLayout calls, or the platform rejects
        // the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initLayout();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("请稍后...");
        // Without a source bitmap the activity stays open after the toast, with an empty clip
        // view.
        if (CropImageHelper.current.sourceBitmap == null) {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        int nowWidth = CropImageHelper.current.sourceBitmap.getWidth();
        int nowHeight = CropImageHelper.current.sourceBitmap.getHeight();
        // Images with both sides above 400 are shrunk by the smaller side divided by 400 in
        // integer math. For example, 1200×900 gives divisor 2 and becomes 600×450, while 700×500
        // gives divisor 1 and keeps its size.
        if (nowWidth > 400 && nowHeight > 400) {
            float divisor;
            if (nowWidth > nowHeight) {
                divisor = nowHeight / 400;
            } else {
                divisor = nowWidth / 400;
            }
            cropView.setBitmap(BitmapUtil.scale(CropImageHelper.current.sourceBitmap,
                    (int) (nowWidth / divisor), (int) (nowHeight / divisor)));
        } else {
            cropView.setBitmap(CropImageHelper.current.sourceBitmap);
        }
    }

    @SuppressLint("NewApi")
    private void initLayout() {
        RelativeLayout baseLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams baseLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        baseLayout.setBackgroundColor(Color.parseColor("#000000"));
        baseLayout.setLayoutParams(baseLp);
        RelativeLayout navLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams navLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dpToPx(50));
        navLayout.setLayoutParams(navLp);
        navLayout.setBackgroundColor(Color.parseColor("#18B4ED"));
        TextView titleView = new TextView(this);
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setSingleLine();
        titleView.setText("截取头像");
        titleView.setTextSize(18);
        titleView.setTextColor(Color.parseColor("#FFFFFF"));
        titleView.setLayoutParams(titleLp);
        navLayout.addView(titleView);
        // The clip view is added first, so the title and confirm bars added later draw above it.
        ClipImageView clipImageView = new ClipImageView(this, null, CropImageHelper.current.clipSize);
        clipImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cropView = clipImageView;
        baseLayout.addView(clipImageView);
        RelativeLayout confirmLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams confirmLp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(50));
        confirmLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        confirmLayout.setLayoutParams(confirmLp);
        confirmLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        Button confirmBt = new Button(this);
        LayoutParams confirmBtLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        confirmBtLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        confirmBt.setLayoutParams(confirmBtLp);
        confirmBt.setText("确定");
        confirmBt.setTextColor(Color.parseColor("#18B4ED"));
        confirmBt.setBackground(null);
        confirmBt.setTextSize(18);
        confirmBt.setOnClickListener(confirmListener);
        confirmLayout.addView(confirmBt);
        baseLayout.addView(navLayout);
        baseLayout.addView(confirmLayout);
        setContentView(baseLayout);
    }

    /**
     * Field initializers run during construction, before onCreate, so this listener exists when
     * initLayout attaches it.
     */
    View.OnClickListener confirmListener = new ConfirmClickListener(this);

    /**
     * Converts density-independent pixels using the display density; for example, 50 dp at density
     * 2.0 gives 100 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

}
