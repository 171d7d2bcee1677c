/*
 * A subclass supplies only the background work. onPreExecute starts a timer and shows the dialog,
 * onPostExecute or onCancelled log the elapsed seconds and dismiss it, and executeInThreadPool or
 * executeSerial start the task. User cancellation runs from the dialog's listener to a posted
 * lpCancel, which stops the app's HTTP requests and then cancels the task. A subclass that
 * overrides these callbacks needs to call super, or the dialog stays on screen.
 */
package com.eltanex.utill;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;

import java.util.concurrent.Executor;

/**
 * Base task that shows a progress dialog from onPreExecute until onPostExecute or onCancelled,
 * optionally cancelable by the user. Each task gets a sequential id used in the duration logs.
 */
public abstract class LPAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
  private static final String TAG = LPAsyncTask.class.getSimpleName();

  /**
   * Shared across all instances: the first task gets id 1, the next 2, and so on.
   */
  private static long idInit = 0;
  private long id;

  private static final int DEF_TITLE = R.string.str_exchange_please_wait;
  private static final int DEF_CANCEL = R.string.err_interrupted;

  private int messageId;
  protected ProgressDialog mDialog;
  private final CharSequence loadTitle;
  private final Context mContext;
  private boolean mCancelable = true;
  protected boolean showDialog = true;
  private long start;

  public LPAsyncTask(Context context) {
    this(context, LPApplication.getInstance().getString(DEF_TITLE), DEF_CANCEL);
  }

  public LPAsyncTask(Context context, int messageId) {
    this(context, LPApplication.getInstance().getString(DEF_TITLE), messageId);
  }

  public LPAsyncTask(Context context, String loadTitle) {
    this(context, loadTitle, DEF_CANCEL);
  }

  public LPAsyncTask(Context context, String loadTitle, int messageId) {
    mContext = context;
    this.messageId = messageId;

    // Заголовок диалога окрашивается в белый цвет
    SpannableStringBuilder spannable = new SpannableStringBuilder();
    spannable.append(loadTitle);
    ForegroundColorSpan whiteSpan = new ForegroundColorSpan(LPApplication.getInstance().getResources().getColor(R.color.white));
    spannable.setSpan(whiteSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    this.loadTitle = spannable;

    this.id = ++idInit;

    Log.d(TAG, "**** new LPAsyncTask created, id " + id);
  }

  public void setCancelable(boolean cancelable) {
    mCancelable = cancelable;
  }

  public boolean isCancelable() {
    return mCancelable;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    start = System.currentTimeMillis();
    // There is no dialog when context is null or showDialog is false; mDialog then stays null,
    // which the dismiss checks allow for. showDialog and setCancelable only take effect if set
    // before execution starts.
    if (mContext != null && showDialog) {
      if (mCancelable) {
        // Shows an empty title with loadTitle as the message, indeterminate and cancelable with
        // Back, using the listener below.
        mDialog = ProgressDialog.show(mContext, "", loadTitle, true, true, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (dialog != null) {
              dialog.cancel();
            }
            // делаем заход в поток с основным
            new Handler().post(new Runnable() {
              @Override
              public void run() {
                lpCancel();
              }
            });
          }
        });
      } else {
        mDialog = ProgressDialog.show(mContext, "", loadTitle, true);
      }
      mDialog.show();
    }
  }

  /**
   * The order matters. HTTP requests are cancelled first so that blocked calls return.
   * cancel(true) then interrupts the worker thread, which also ends a sendHttp retry pause, and
   * makes onCancelled run instead of onPostExecute.
   */
  public void lpCancel() {
    LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
    cancel(true);
  }

  @Override
  protected void onPostExecute(Result result) {
    // Integer division, so 1999 ms is logged as 1 second.
    Log.d(TAG, "**** LPAsyncTask id " + id + " completed in " + (System.currentTimeMillis() - start) / 1000  + " seconds");
    try {
      if (mDialog != null && mDialog.isShowing()) {
        if (mDialog.isShowing()) {
          mDialog.dismiss();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "", e);
    }
  }

  @Override
  protected void onCancelled(Result result) {
    Log.d(TAG, "**** LPAsyncTask id " + id + " cancelled in " + (System.currentTimeMillis() - start) / 1000  + " seconds");
    try {
      if (mDialog != null && mDialog.isShowing()) {
        mDialog.dismiss();
      }
    } catch (Exception e) {
      Log.e(TAG, "", e);
    }
  }

  public LPAsyncTask<Params, Progress, Result> executeInThreadPool(Params... params) {
    return executeTask(AsyncTask.THREAD_POOL_EXECUTOR, params);
  }

  public LPAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
    return executeTask(AsyncTask.SERIAL_EXECUTOR, params);
  }

  /**
   * An IllegalStateException, thrown when the task is already running or finished, is rethrown to
   * the outer catch and only logged, so the task does not run again. Any other failure falls back
   * to execute, which uses AsyncTask's default executor. Returns this either way, for chaining.
   */
  private LPAsyncTask<Params, Progress, Result> executeTask(Executor executor, Params... params) {
    try {
      try {
        this.executeOnExecutor(executor, params);
      } catch (IllegalStateException ex) {
        throw ex;
      } catch (Throwable th) {
        this.execute(params);
      }
    } catch (Exception e) {
      Log.e(TAG, "", e);
    }
    return this;
  }

  public void setShowDialog(boolean showDialog) {
    this.showDialog = showDialog;
  }
}
