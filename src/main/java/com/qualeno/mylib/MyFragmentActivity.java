/*
 * Base activity for the app's screens. It swaps fragments into holder views and keeps one reusable
 * loading dialog built in code. It also shows info, error and retry dialogs, reads the stored user
 * from preferences and logs out to LoginActivity. Every dialog method first checks isFinishing and
 * isDestroyed, so nothing is attached to a window that is going away. MyFragment forwards its
 * dialog and loading calls here, and onDestroy releases the loading dialog.
 */
package com.qualeno.mylib;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.belrilor.demirbas.C;
import net.belrilor.demirbas.LoginActivity;
import net.belrilor.demirbas.R;
import net.belrilor.demirbas.model.User;
import net.belrilor.demirbas.retro.Api;

/**
 * Uygulamanın aktivitelerinin ortak tabanı: fragment yerleştirme, bekleme/bilgi/hata diyalogları,
 * kayıtlı kullanıcı ve çıkış.
 */
public class MyFragmentActivity extends AppCompatActivity {

    /**
     * Fallback text of showLoading, used for the no-argument call and for a null or empty message.
     */
    private static final String TEXT_LOADING = "Lütfen bekleyin...";
    private static final String TEXT_ERROR = "Hata";
    private static final String TEXT_RETRY = "Tekrar Dene";
    private static final String TEXT_CANCEL = "İptal";
    /**
     * Length in milliseconds of both animateHide and animateShow.
     */
    private static final long ANIM_DURATION = 200;

    /**
     * Built by the first showLoading and reused afterwards; loadingText is the message view inside
     * it and is created together with it.
     */
    private AlertDialog loadingDialog;
    private TextView loadingText;

    /**
     * Puts the fragment into the holder, replacing whatever it holds; no back stack entry is made.
     * A null fragment just empties the holder.
     */
    public void openDetail(int holderId, Fragment fragment) {
        // Nothing is changed on an activity that is finishing or already destroyed.
        if (isFinishing() || isDestroyed())
            return;
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(holderId);
        // Already shown in this holder: nothing to replace.
        if (fragment != null && fragment == current)
            return;
        FragmentTransaction ft = fm.beginTransaction();
        if (fragment == null) {
            // Emptying an already empty holder is skipped instead of committing an empty
            // transaction.
            if (current == null)
                return;
            ft.remove(current);
        } else {
            // replace removes every fragment added to this holder, not only the one
            // findFragmentById returned, before adding the new one.
            ft.replace(holderId, fragment);
        }
        // After onSaveInstanceState a plain commit throws; the screen is rebuilt on restore anyway.
        if (fm.isStateSaved())
            ft.commitAllowingStateLoss();
        else
            ft.commit();
    }

    public void showLoading() {
        showLoading(TEXT_LOADING);
    }

    /**
     * One loading dialog at a time: a second call only changes the message of the one shown.
     */
    public void showLoading(String message) {
        if (isFinishing() || isDestroyed())
            return;
        if (loadingDialog == null) {
            // Sizes go through dp so they scale with screen density: 20dp at density 2.0 is 40px
            // of padding.
            int pad = dp(20);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(pad, pad, pad, pad);

            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            layout.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

            loadingText = new TextView(this);
            loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = pad;
            layout.addView(loadingText, lp);

            // Not cancelable: back and outside touches cannot close it, only dismissLoading or
            // onDestroy can.
            loadingDialog = new AlertDialog.Builder(this)
                    .setView(layout)
                    .setCancelable(false)
                    .create();
        }
        loadingText.setText(message == null || message.isEmpty() ? TEXT_LOADING : message);
        // show is skipped while already visible, so a repeated call only updates the text.
        if (!loadingDialog.isShowing())
            loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak the activity's window.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        // Releases the dialog, which holds this activity as its context.
        loadingDialog = null;
        super.onDestroy();
    }

    public void showInfo(String message) {
        showInfo(message, null);
    }

    /**
     * With a listener the dialog can only be closed by OK, so the listener always runs.
     */
    public void showInfo(String message, DialogInterface.OnClickListener listener) {
        if (isFinishing() || isDestroyed())
            return;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(listener == null)
                .show();
    }

    public void showErrorDialog(String message) {
        if (isFinishing() || isDestroyed())
            return;
        // Fixed TEXT_ERROR title and an OK button with no callback; the dialog stays cancelable.
        new AlertDialog.Builder(this)
                .setTitle(TEXT_ERROR)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The listener gets BUTTON_POSITIVE for retry and BUTTON_NEGATIVE for cancel; the dialog can't
     * be dismissed otherwise. An empty title shows none.
     */
    public void showErrorDialogRetry(String message, String title, DialogInterface.OnClickListener listener) {
        if (isFinishing() || isDestroyed())
            return;
        // One listener serves both buttons, so it must read its which argument to tell retry from
        // cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(TEXT_RETRY, listener)
                .setNegativeButton(TEXT_CANCEL, listener)
                .setCancelable(false);
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        builder.show();
    }

    /**
     * The user stored as JSON under "user_key"; null when none is stored.
     * Not named getUser(): the framework javac compiles against (android-all) has a public
     * Context.getUser() returning UserHandle, which a getUser() returning User can't override.
     */
    public User getStoredUser() {
        // getPref gives "" for an absent key and Gson reads empty input as null, which is where
        // the null comes from; a stored value that isn't valid User JSON makes Gson throw instead.
        return Util.getGson().fromJson(Util.getPref(this, C.KEY_USER), User.class);
    }

    /**
     * Forgets the stored user and starts LoginActivity as a new task.
     */
    public void logout() {
        // apply writes to disk later, but the in-memory preferences lose the key at once, so
        // getStoredUser on the login screen already sees null.
        Util.getPrefs(this).edit().remove(C.KEY_USER).apply();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK ends every activity of the current task, so back cannot return
        // to a screen of the logged-out user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Fades and shrinks the view, then makes it GONE.
     */
    public void animateHide(final View view) {
        if (view == null)
            return;
        // Cancels a running show or hide first; a cancelled hide never runs its end action, so a
        // hide followed quickly by a show doesn't end with the view GONE.
        view.animate().cancel();
        // A view that is already INVISIBLE or GONE is left as it is.
        if (view.getVisibility() != View.VISIBLE)
            return;
        view.animate()
                .alpha(0f)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(ANIM_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Alpha and scale stay at 0 after this; animateShow resets them before
                        // growing the view again.
                        view.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Makes the view VISIBLE and grows it back to full size and opacity.
     */
    public void animateShow(View view) {
        if (view == null)
            return;
        view.animate().cancel();
        // Only a hidden view starts from zero; a visible one, for instance caught halfway through
        // a hide, grows from its current alpha and scale.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(ANIM_DURATION)
                .start();
    }

    /**
     * dp to whole pixels, rounded.
     */
    public int dp(float dp) {
        // Example: 40dp at density 2.625 is 105px; 1.5dp at density 1.5 is 2.25, rounded to 2.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public Api getApi() {
        // The application object is cast to MyApp, so another application class makes this throw
        // ClassCastException.
        return ((MyApp) getApplication()).getApi();
    }
}
