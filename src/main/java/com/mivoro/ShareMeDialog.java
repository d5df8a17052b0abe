/*
 * Shows a dialog that loops a bundled video and invites the user to share the app. Tapping the
 * video, the heart or okay runs shareMe(true), which stops and hides the video and makes a heart
 * image grow and fade with a sound. On the first such tap, a delayed task relabels the buttons and
 * calls the callback with true. mWorkingInProgress blocks further callbacks until
 * resetWorkInProgress clears it and brings the video back. Dismiss stops the video, closes the
 * dialog and calls the callback with false.
 */
package com.mivoro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.Utils;

public class ShareMeDialog {
    public Activity mActivity = null;
    public Dialog mDialog = null;
    public ButtonCallback mCB = null;
    /**
     * Set when the delayed share callback is scheduled; while it is true, further taps replay the
     * animation but schedule no new callback.
     */
    public boolean mWorkingInProgress = false;
    public ImageView mHeart = null;
    
    /**
     * Receives true after the share animation starts, or false when the dialog is closed without
     * sharing.
     */
    public interface ButtonCallback {
        void onClose(boolean shareScreenshot);
    }

    public void launch(Activity activity, ButtonCallback cb) {
        mActivity = activity;
        mCB = cb;
        showDialog(mActivity);
    }

    /**
     * Reverses the view changes made in startAnimation: it restarts the video, puts its surface
     * back on top and hides the second heart image.
     */
    public void resetWorkInProgress() {
        mWorkingInProgress = false;
        VideoView vv = mDialog.findViewById(R.id.vv_share_me);
        vv.start();
        vv.setZOrderOnTop(true);
        vv.setVisibility(View.VISIBLE);
        ImageView iv = mDialog.findViewById(R.id.iv_heart1);
        iv.setVisibility(View.INVISIBLE);
    }

    private void playVideo() {
        VideoView vv = mDialog.findViewById(R.id.vv_share_me);

        // Looping is set once the player is prepared, so playback restarts at the end until
        // stopPlayback is called.
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });

        MediaController mc = new MediaController(mDialog.getContext());
        mc.setAnchorView(vv);
        vv.setMediaController(mc);

        // An android.resource URI built from the package name and the raw resource id loads the
        // bundled video.
        vv.setVideoURI(Uri.parse("android.resource://" + mDialog.getContext().getPackageName() + "/" + R.raw.share_video));
    }

    private void stopVideo() {
        VideoView vv = mDialog.findViewById(R.id.vv_share_me);
        vv.stopPlayback();
    }

    private void startAnimation() {
        mHeart.setVisibility(View.VISIBLE);

        VideoView vv = mDialog.findViewById(R.id.vv_share_me);
        vv.stopPlayback();
        // A VideoView draws on its own surface, which with z-order on top would cover the heart
        // views. It is therefore lowered and removed from layout before the heart is shown.
        vv.setZOrderOnTop(false);
        vv.setVisibility(View.GONE);
        ImageView iv = mDialog.findViewById(R.id.iv_heart1);
        iv.setVisibility(View.VISIBLE);
        mHeart.bringToFront();
        FrameLayout fl = mDialog.findViewById(R.id.fl_share_me);
        fl.invalidate();

        Context context = mDialog.getContext();
        Utils.mediaPlayerSound(context, R.raw.giggle3, 90, true);

        // Scale runs from 0 to 2 while alpha goes from 1 to 0, all three over 1500 ms in parallel,
        // so the heart swells and fades out together.
        ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(mHeart, "scaleX", 0.0f, 2.0f);
        ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(mHeart, "scaleY", 0.0f, 2.0f);
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(mHeart, "alpha", 1.0f, 0.0f);

        scaleAnimationX.setDuration(1500);
        scaleAnimationY.setDuration(1500);
        alphaAnimation.setDuration(1500);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(scaleAnimationX).with(scaleAnimationY).with(alphaAnimation);
        animationSet.start();

        // The animation and the sound run on every tap; only the callback below is guarded.
        if (mWorkingInProgress)
            return;
        mWorkingInProgress = true;

        // The 1600 ms delay lets the 1500 ms animation finish before the buttons are relabeled and
        // the callback runs.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Button btn = mDialog.findViewById(R.id.btn_okay);
                btn.setText(R.string.share_more);
                btn = mDialog.findViewById(R.id.btn_dismiss);
                btn.setText(R.string.done_sharing);

                if (mCB != null)
                    mCB.onClose(true);
            }
        }, 1600);
    }

    /**
     * stopVideo runs in both branches; with false the dialog closes at once and the callback gets
     * false.
     */
    private void shareMe(boolean shareScreenshot) {
        stopVideo();

        if (shareScreenshot) {
            startAnimation();
        } else {
            mDialog.dismiss();
            if (mCB != null)
                mCB.onClose(shareScreenshot);
        }
    }

    public void showDialog(final Activity activity) {
        String myPackage = mActivity.getPackageName();

        // custom dialog
        mDialog = new Dialog(activity);
        mDialog.setContentView(R.layout.share_me_dialog);
        try {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.blue_light)));
        } catch (NullPointerException nope) {}


        Button okButton = mDialog.findViewById(R.id.btn_okay);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMe(true);
            }
        });
        Button closeButton = mDialog.findViewById(R.id.btn_dismiss);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMe(false);
            }
        });

        mHeart = mDialog.findViewById(R.id.iv_heart);
        mHeart.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP triggers sharing, and returning true consumes the whole gesture
                // so that this listener keeps receiving its events.
                if( event.getActionMasked() == MotionEvent.ACTION_UP ) {
                    shareMe(true);
                }
                return true;
            }
        });

        VideoView vv = mDialog.findViewById(R.id.vv_share_me);
        vv.setOnTouchListener(new View.OnTouchListener() {
                                  @SuppressLint("ClickableViewAccessibility")
                                  @Override
                                  public boolean onTouch(View v, MotionEvent event) {
                                      if (event.getActionMasked() == MotionEvent.ACTION_UP)
                                          shareMe(true);
                                      return true;
                                  }
                              });
        // Places the video surface above the dialog's window rather than behind it.
        vv.setZOrderOnTop(true);

        String summary = mDialog.getContext().getResources().getString(R.string.please_share_this_app);
        TextView tv = mDialog.findViewById(R.id.tv_share_this_app);
        // The string resource is rendered as HTML markup.
        tv.setText(Html.fromHtml(summary));
        mDialog.show();

        // Playback is set up after the dialog is shown; the prepared listener starts it once the
        // video has loaded.
        playVideo();
    }
}
