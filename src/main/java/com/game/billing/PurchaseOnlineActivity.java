/*
 * Handles a completed purchase without local verification, leaving delivery to the server. The
 * first SKU's purchase is stored in mPurchaseMap under its SKU id, and the purchase's original
 * JSON and signature go to the subclass's buyItemFinishedOnline. The purchase is logged only when
 * DataProvider.checkBillID accepts its order id.
 */
package com.game.billing;

import android.view.MotionEvent;

import com.android.billingclient.api.Purchase;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.ArrayList;

public abstract class PurchaseOnlineActivity extends PurchaseActivity {
	/**
	 * 完成购买后, 开始发货
	 * @param purchaseData
	 * @param signature
	 */
	protected abstract void buyItemFinishedOnline(String purchaseData, String signature);
	
	/**
	 * 完成购买回调，这里不进行线下验证，直接发货，让服务器发货
	 */
	@Override
	public void buyItemFinished(final Purchase purchase) {
			
		/**
		 * 获取数据
		 */
		ArrayList<String> skuList = purchase.getSkus();
		int itemCount = skuList.size();
		// At most one SKU is handled; an empty SKU list does nothing.
		int max = Math.min(1, itemCount);
		
		for(int i=0; i < max; i++) {
			/* 临时记录 */
			String skuId = skuList.get(i);
			mPurchaseMap.put(skuId, purchase);
			
			/* 开始发货 */
			buyItemFinishedOnline(purchase.getOriginalJson(), purchase.getSignature());
			if (DataProvider.getDP().checkBillID(purchase.getOrderId())) {
				logPurchase(skuId, purchase.getOrderId());
			}
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		DetectTouchUtils.activityOnTouch("org.coco2dx", ev);
		return super.dispatchTouchEvent(ev);
	}
}
