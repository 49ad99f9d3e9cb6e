/*
 * Base fragment for the app's screens. onCreateView inflates the layout whose id comes in the
 * RES_ID argument, and onViewCreated then runs createItems. refresh runs loadItems and records
 * that data is loaded, a flag that onDestroyView clears with the view. Dialog, loading and title
 * calls reach the host through myAct or the action bar, and do nothing while detached or under
 * another activity type. getAct, getUser and getAuth cast directly instead.
 */
package com.qualeno.mylib.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualeno.mylib.MyFragmentActivity;
import com.qualeno.mylib.customListeners.OnRefreshCompleteListener;
import com.qualeno.mylib.util.ApiException;
import com.qualeno.mylib.util.NoInternetException;

import net.belrilor.demirbas.App;
import net.belrilor.demirbas.R;
import net.belrilor.demirbas.model.User;

/**
 * Fragment tabanı: düzeni argümanlardaki "res_id" ile açar, görünüm kurulunca createItems(),
 * veri için loadItems() kancalarını sunar; diyalogları barındıran MyFragmentActivity'ye iletir.
 */
public class MyFragment extends Fragment {

    /**
     * Argument key of an int layout resource id; a missing key or 0 leaves the view to Fragment's
     * default.
     */
    public static final String RES_ID = "res_id";
    private static final String TEXT_ALERT = "Uyarı";
    private static final String TEXT_RETRY = "Tekrar Dene";
    private static final String TEXT_CANCEL = "İptal";
    private static final String TEXT_YES = "Evet";
    private static final String TEXT_NO = "Hayır";

    private boolean dataFetching = false;
    private boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments and a missing key both give 0.
        int resId = getArguments() != null ? getArguments().getInt(RES_ID, 0) : 0;
        if (resId == 0)
            return super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(resId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs for every new view, so after a return from the back stack or a recreation
        // createItems runs again and must find its views afresh.
        createItems();
    }

    @Override
    public void onDestroyView() {
        // What loadItems filled lived in the old view.
        loaded = false;
        super.onDestroyView();
    }

    /**
     * Runs once the view exists, before onActivityCreated: find the views here.
     */
    public void createItems() {
    }

    /**
     * Fills the screen with data; run by refresh() and by subclasses themselves.
     */
    public void loadItems() {
    }

    /**
     * Runs loadItems(), marks the data as loaded and tells the listener.
     */
    public void refresh(OnRefreshCompleteListener listener) {
        // True only while loadItems runs; a loadItems that starts asynchronous work returns early,
        // and isDataFetching is false again while that work is still going.
        dataFetching = true;
        try {
            loadItems();
        } finally {
            dataFetching = false;
        }
        // Set when loadItems returns, not when any asynchronous work it started finishes.
        loaded = true;
        if (listener != null)
            listener.onRefreshComplete();
    }

    public boolean isDataFetching() {
        return dataFetching;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Back press hook: true when the fragment used the press itself.
     */
    public boolean canGoback() {
        // The default of false leaves the back press to the host.
        return false;
    }

    /**
     * Hook for the host's floating action button.
     */
    public void onFabClick() {
    }

    public View getChild(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    public MyFragmentActivity getAct() {
        // A direct cast: another host type throws ClassCastException, and a detached fragment gets
        // null, unlike myAct's silent null.
        return (MyFragmentActivity) getActivity();
    }

    /**
     * The host as a MyFragmentActivity, or null when detached or hosted elsewhere.
     */
    @Nullable
    private MyFragmentActivity myAct() {
        FragmentActivity activity = getActivity();
        return activity instanceof MyFragmentActivity ? (MyFragmentActivity) activity : null;
    }

    public int dp(float dp) {
        // getResources throws IllegalStateException while the fragment is not attached.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setTitle(int resId) {
        ActionBar actionBar = actionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * An empty or null subtitle removes it.
     */
    public void setSubTitle(String subTitle) {
        ActionBar actionBar = actionBar();
        if (actionBar != null)
            actionBar.setSubtitle(subTitle == null || subTitle.isEmpty() ? null : subTitle);
    }

    @Nullable
    private ActionBar actionBar() {
        FragmentActivity activity = getActivity();
        // Null for a host that isn't an AppCompatActivity and for one without an action bar.
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public void showLoading() {
        MyFragmentActivity act = myAct();
        if (act != null)
            act.showLoading();
    }

    public void showLoading(String message) {
        MyFragmentActivity act = myAct();
        if (act != null)
            act.showLoading(message);
    }

    public void dismissLoading() {
        MyFragmentActivity act = myAct();
        if (act != null)
            act.dismissLoading();
    }

    public void showInfo(String message) {
        MyFragmentActivity act = myAct();
        if (act != null)
            act.showInfo(message);
    }

    public void showInfo(String message, DialogInterface.OnClickListener listener) {
        MyFragmentActivity act = myAct();
        if (act != null)
            act.showInfo(message, listener);
    }

    public void showErrorDialog(String message) {
        MyFragmentActivity act = myAct();
        if (act != null)
            act.showErrorDialog(message);
    }

    /**
     * Retry (BUTTON_POSITIVE) or cancel (BUTTON_NEGATIVE), as MyFragmentActivity shows it.
     */
    public void showErrorDialogRetry(String message, DialogInterface.OnClickListener listener) {
        MyFragmentActivity act = myAct();
        if (act != null)
            act.showErrorDialogRetry(message, "", listener);
    }

    /**
     * The message follows the kind of failure: no connection, an API error or anything else
     * (a null throwable included).
     */
    public void showErrorDialogRetry(Throwable throwable, DialogInterface.OnClickListener listener) {
        MyFragmentActivity act = myAct();
        if (act == null)
            return;
        int msgId;
        if (throwable instanceof NoInternetException)
            msgId = R.string.net_err_msg;
        else if (throwable instanceof ApiException)
            msgId = R.string.api_exception;
        else
            msgId = R.string.err_msg;
        act.showErrorDialogRetry(act.getString(msgId), "", listener);
    }

    /**
     * A warning asking to retry: BUTTON_POSITIVE retries, BUTTON_NEGATIVE gives up.
     */
    public void showAlertDialogRetry(String message, DialogInterface.OnClickListener listener) {
        MyFragmentActivity act = myAct();
        if (act == null || act.isFinishing())
            return;
        // Built here, not in the activity, so that it has the warning title and icon; like the
        // activity's retry dialog, only a button can close it.
        new AlertDialog.Builder(act)
                .setTitle(TEXT_ALERT)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(TEXT_RETRY, listener)
                .setNegativeButton(TEXT_CANCEL, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * BUTTON_POSITIVE for yes, BUTTON_NEGATIVE for no.
     */
    public void showYesNo(String message, DialogInterface.OnClickListener listener) {
        MyFragmentActivity act = myAct();
        if (act == null || act.isFinishing())
            return;
        // Cancelable, so back or an outside touch closes it without calling the listener.
        new AlertDialog.Builder(act)
                .setMessage(message)
                .setPositiveButton(TEXT_YES, listener)
                .setNegativeButton(TEXT_NO, listener)
                .show();
    }

    /**
     * The Basic authorization header of the stored user.
     */
    public String getAuth() {
        // requireActivity throws IllegalStateException when detached, and the application is cast
        // to App.
        return ((App) requireActivity().getApplication()).getAuth();
    }

    /**
     * The host's stored user; null when none is stored.
     */
    public User getUser() {
        // Goes through getAct, so a detached fragment gets a NullPointerException rather than
        // null.
        return getAct().getStoredUser();
    }
}
