/*
 * Builds the app's dialogs: a styled two-button NormalDialog from the flyco library, loading and
 * progress dialogs, and AlertDialog builders with fixed Chinese button labels such as confirm and
 * cancel. Apart from showActionSheet and showAlertDialog, which show at once, every helper that
 * returns a dialog or builder returns it unshown, so the caller must call show(). hideDialog and
 * forceDismiss work as a pair. They toggle the dialog's private mShowing flag through reflection,
 * first to keep a dialog open after a button click and then to close it.
 */
package com.norvivel.core.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.norvivel.core.R;
import com.norvivel.core.widget.dialog.LoadingDialog;

import java.lang.reflect.Field;

public class DialogUtils {
	/**
	 * Despite the parameter name, title becomes the dialog's body text, and the title bar is
	 * hidden. The size and colour arrays hold one entry per button, in the same order as the
	 * labels later given to btnText.
	 */
	public static NormalDialog createStyledDialog(Context context, String title) {
		NormalDialog dialog = new NormalDialog(context);
		float[] btnTextSizes={15.5f,15.5f};
		int[]  colors=new int[]{Color.parseColor("#999999"),Color.parseColor("#2998cd")};
		dialog.isTitleShow(false).cornerRadius(5)
		.content(title)
		.contentTextSize(15).btnTextSize(btnTextSizes).btnTextColor(colors).widthScale(0.85f);
		return  dialog;
	}
/**
 * All helpers except showAlertDialog start from this builder, so a change made here reaches all of
 * them.
 */
public static AlertDialog.Builder newAlertBuilder(Context context) {
return new AlertDialog.Builder(context);
	}
	public static LoadingDialog createLoadingDialog(Context context, String title) {
		LoadingDialog loadingDialog = new LoadingDialog(context);
		// The default loading text is set first and replaced only when title is non-empty, so null
		// or "" keeps the default.
		loadingDialog.setText(R.string.loading);
		if (!TextUtils.isEmpty(title)) {
			loadingDialog.setText(title);
		}
		return loadingDialog;
	}


	public static ProgressDialog createProgressDialog(Context context, String title) {
		ProgressDialog loadingDialog = new ProgressDialog(context);
		// A null or empty title leaves the progress dialog without a message.
		if (!TextUtils.isEmpty(title)) {
			loadingDialog.setMessage(title);
		}
		return loadingDialog;
	}

	/**
	 * The single button closes the dialog even when listener is null.
	 */
	public static AlertDialog.Builder showConfirmDialog(Context context, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setMessage(title);
		alertBuilder.setPositiveButton("确定", listener);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showMessageDialog(Context context, String title) {
		return showConfirmDialog(context, title, null);
	}

	public static AlertDialog.Builder showHtmlConfirmDialog(Context context, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		// Html.fromHtml renders tags in title as styled text. The cancel button has no listener,
		// so it only dismisses.
		alertBuilder.setMessage(Html.fromHtml(title));
		alertBuilder.setPositiveButton("确定", listener);
		alertBuilder.setNegativeButton("取消", null);
		return  alertBuilder;
	}


	public static AlertDialog.Builder showTwoButtonDialog(Context context, String title,String positiveText,String negativeText,  DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setMessage(title);
		alertBuilder.setPositiveButton(positiveText, listener);
		// Only the positive button reports clicks to the caller; the negative button just closes
		// the dialog.
		alertBuilder.setNegativeButton(negativeText, null);
		return  alertBuilder;
	}
	public static AlertDialog.Builder showThreeButtonDialog(Context context, String title,String message,String positiveText,String negativeText,  DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		// The title bar appears only for non-empty text, so null or "" gives a message-only
		// dialog.
		if(!TextUtils.isEmpty(title)) {
			alertBuilder.setTitle(title);
		}
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(positiveText, positiveListener);
		alertBuilder.setNegativeButton(negativeText, negativeListener);
		return  alertBuilder;
	}

	public static NormalDialog showActionSheet(Context context, String actionSheetTitle, final OnBtnClickL onConfirm) {
		NormalDialog dialog = createStyledDialog(context, actionSheetTitle);
		final String[] items=new String[]{"取消","确定"};
		dialog.btnText(items);
		dialog.show();

		// Handlers match buttons by array position. The first, labelled cancel, only dismisses;
		// the second calls onConfirm and then dismisses, so onConfirm must not be null.
		dialog.setOnBtnClickL(new OnBtnClickL[]{new OnBtnClickL(){
			 @Override
			public void onBtnClick() {
			dialog.dismiss();
		}},new OnBtnClickL(){
			 @Override
			public void onBtnClick() {
				onConfirm.onBtnClick();
				dialog.dismiss();

		}}});
		return  dialog;
	}


	public static AlertDialog.Builder showUpgradeDialog(Context context, String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		// Both button behaviours come from the caller's listeners, and a null listener only closes
		// the dialog.
		alertBuilder.setMessage(Html.fromHtml(title));
		alertBuilder.setPositiveButton("升级", positiveListener);
		alertBuilder.setNegativeButton("稍后提醒", negativeListener);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showUpgradeExitDialog(Context context, String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setMessage(Html.fromHtml(title));
		// This matches showUpgradeDialog except that the negative label reads exit instead of
		// remind later.
		alertBuilder.setPositiveButton("升级", positiveListener);
		alertBuilder.setNegativeButton("退出", negativeListener);
		return  alertBuilder;
	}
	public static AlertDialog.Builder showConfirmCancelDialog(Context context, String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setMessage(title);
		alertBuilder.setPositiveButton("确定", positiveListener);
		alertBuilder.setNegativeButton("取消", negativeListener);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showListDialog(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		// Tapping an item passes its index to listener and closes the dialog. The positive button
		// is labelled cancel and only dismisses.
		alertBuilder.setItems(items, listener);
		if (!TextUtils.isEmpty(title)) {
			alertBuilder.setTitle(title);
		}
		alertBuilder.setPositiveButton("取消", null);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showListDialogWithCancel(Context context, String title, String[] items, DialogInterface.OnClickListener listener,DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setItems(items, listener);
		if (!TextUtils.isEmpty(title)) {
			alertBuilder.setTitle(title);
		}
		// Same as showListDialog, except that cancelListener hears the cancel button.
		alertBuilder.setPositiveButton("取消", cancelListener);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showListDialog(Context context, String[] items, DialogInterface.OnClickListener listener) {
		// The empty title skips setTitle, so the list shows without a title bar.
		return showListDialog(context, "", items, listener);
	}

	public static AlertDialog.Builder showSingleChoiceDialog(Context context, String title, String[] items, int selection, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		// selection is the index checked at first, -1 for none. Item taps call listener but do not
		// close the dialog, so the listener decides when to dismiss.
		alertBuilder.setSingleChoiceItems(items, selection, listener);
		if (!TextUtils.isEmpty(title)) {
			alertBuilder.setTitle(title);
		}
		alertBuilder.setNegativeButton("取消", null);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showSingleChoiceDialog(Context context, String[] items, int selection, DialogInterface.OnClickListener listener) {
		return showSingleChoiceDialog(context, "", items, selection, listener);
	}

	public static AlertDialog.Builder showViewDialog(Context context, View contentView, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setTitle(title);
		// contentView is added to the dialog's layout, so it must not already have a parent view.
		alertBuilder.setView(contentView);
		alertBuilder.setPositiveButton("确定", listener);
		alertBuilder.setNegativeButton("取消", null);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showViewDialogWithCancel(Context context,
											   View contentView, String title,
											   DialogInterface.OnClickListener listener,
											   DialogInterface.OnClickListener cancelListener){
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setView(contentView);
		alertBuilder.setPositiveButton("确定", listener);
		alertBuilder.setNegativeButton("取消", cancelListener);
		return  alertBuilder;
	}

	public static AlertDialog.Builder showSubmitDialog(Context context, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = newAlertBuilder(context);
		alertBuilder.setMessage(Html.fromHtml(title));
		alertBuilder.setPositiveButton("确认提交", listener);
		alertBuilder.setNegativeButton("还要改改", null);
		return  alertBuilder;
	}

	/**
	 * 阻止对话框在点击按钮后关闭
	 */
	public static void hideDialog(DialogInterface dialog) {
		try {
			// The private mShowing field is looked up two classes above the dialog's runtime
			// class. If the hierarchy differs, getDeclaredField throws, the error is printed and
			// the dialog is left unchanged.
			Field field= dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// With mShowing false, the dismiss that follows a button click finds the dialog not
			// showing and returns, so the dialog stays open.
			field.set(dialog, false);// 设置mShowing值,欺骗android系统
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 恢复mShowing并关闭对话框
	 */
	public static void forceDismiss(DialogInterface dialog) {
		try {
			Field field= dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// mShowing must be true again before dismiss; after hideDialog, dismiss would
			// otherwise do nothing.
			field.set(dialog, true);// 设置mShowing值,欺骗android系统
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.dismiss();
	}

	/**
	 * 显示带确定与取消按钮的对话框，取消按钮关闭对话框
	 */
	public static void showAlertDialog(Context context,
			String title, String message, String positiveText,
			DialogInterface.OnClickListener listener, String negativeText) {
		// Unlike the other builder helpers, this one skips newAlertBuilder, shows the dialog
		// itself and returns nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message).setPositiveButton(positiveText, listener).setNegativeButton(negativeText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel() dismisses the dialog and runs any cancel listener set on it.
						dialog.cancel();
					}
				}).show();
	}

}
