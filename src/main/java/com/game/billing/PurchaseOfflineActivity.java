/*
 * Handles a completed purchase in one of two ways, depending on whether its order id is already in
 * a local record of processed orders. For an unseen order, it posts the purchase to a verification
 * server through PurchaseVerifyTask while a progress dialog that cannot be cancelled is shown. On
 * success, the first SKU is passed to the subclass's buyItemFinished(itemId, orderId, payLoad),
 * logged, recorded and confirmed; failures other than a server rejection show an alert.
 */
package com.game.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;

import com.android.billingclient.api.Purchase;
import com.game.idle.fantasy.R;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.ArrayList;

public abstract class PurchaseOfflineActivity extends PurchaseActivity {
	/**
	 * Holds at most one progress dialog; showLoading replaces any existing one and hideLoading
	 * clears the reference.
	 */
	private ProgressDialog _progressDialog = null;
	protected String VERIFY_URL_DEFAULT = "http://billing.example/main/Verify.php";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		queryPurchases();
	}

	/**
	 * 线下验证，返回验证的url
	 */
	 protected String getVerifyUrl() {
		 return VERIFY_URL_DEFAULT;
	}

	/**
	 * 完成购买后，如果线下验证成功，并且玩家没有购买过，则继续,否则直接再次确认订单
	 * @param itemId
	 * @param orderId
	 * @param payLoad
	 */
	protected abstract void buyItemFinished(String itemId, String orderId, String payLoad);
	
	/**
	 * 完成购买回调，这里进行线下验证
	 */
	@Override
	public void buyItemFinished(final Purchase purchase) {
		final String orderId = purchase.getOrderId();
		
		/* 判断订单号是否存在 */
		if (DataProvider.getDP().isExist(orderId) && !orderId.isEmpty()) {
			confirmPurchase(purchase);
		}else{
			showLoading();
			new PurchaseVerifyTask(purchase, getVerifyUrl(), new PurchaseVerifyTask.VerifyListener(){

				@Override
				public void onVerifyFinished(ErrorType type) {
					// Called from onPostExecute on the UI thread, so dialogs can be dismissed and
					// shown here.
					hideLoading();
					if(type == ErrorType.NONE) { //验证成功，开始发货
						ArrayList<String> skuList = purchase.getSkus();
						int itemCount = skuList.size();
						
						/**
						 * 获取数据
						 */
						int max = Math.min(1, itemCount);
						for(int i=0; i<max; i++) {
							String skuId = skuList.get(i);
							buyItemFinished(skuId, orderId, purchase.getDeveloperPayload());
							logPurchase(skuId, orderId);
							
							/* 处理完成后添加到已处理订单 */
							DataProvider.getDP().add(orderId);							
							confirmPurchase(purchase);
						}
					} else if(type != ErrorType.SERVER_VERIFY_ERROR) {
						alertVerifyingError();
					}
				}
				
			}).execute();
		}
	}
	
	/**
	 * 显示正在载入框
	 */
	private void showLoading() {
		if(_progressDialog != null) {
			_progressDialog.dismiss();
		}
		_progressDialog = ProgressDialog.show(this, "", getString(R.string.purchase_verifying_tip), true, false);
	}
	
	/**
	 * 隐藏正在载入框
	 */
	private void hideLoading() {
		if(_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}
	
	/**
	 * 线下验证失败提示
	 */
	void alertVerifyingError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.purchase_verify_error_message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,null);
		
		builder.create().show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		DetectTouchUtils.activityOnTouch("org.coco2dx", ev);
		return super.dispatchTouchEvent(ev);
	}
}
