/*
 * Bridges the native game code and Android billing, dialogs and analytics. Native code calls
 * buy(i) or cppDialog(code), and both post a code to a Handler that runs the dialog, toast or
 * purchase work on the thread that built this object. A purchase launches the SKU at
 * unionIds[realIndex]. The purchase listener consumes a matching purchase, or after a failure
 * queries the inventory and consumes an item already owned. Each consume result goes to
 * buySuccessJava or buyFailedJava, which queue the native callback and the analytics calls on the
 * GL thread. realIndex, currentSku and isCanUseBuy are shared by these steps, and isCanUseBuy is
 * set later by the asynchronous setup.
 */
package com.fd.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.fd.billing.util.IabHelper;
import com.fd.billing.util.IabResult;
import com.fd.billing.util.Inventory;
import com.fd.billing.util.Purchase;
import com.fd.bpbtj.AppActivity;
import com.fd.bpbtj.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class JniHelper {
	/**
	 * Set by the constructor and read by the static helpers; each construction replaces both
	 * statics.
	 */
	private static Activity sActivity = null;
	private static JniHelper instance = null;
	private final String TAG = "JniHelper[GP]";
	
    IabHelper mHelper;
    static final int RC_REQUEST = 10001; // request code for the purchase flow
    String channelid="";
    /**
     * Stays false until the setup callback reports success, so purchase requests made before then
     * only show the unsupported toast.
     */
    boolean isCanUseBuy;
    
    // SKU of the product currently being bought
    String currentSku = "1";
    /** Public key of the application used to verify purchases. */
    static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjfEuEs4789Ut8GNRH2NRpCkeut0wGL/l8PNYUjnjJoFCsHz7K0tVwF7ab2M0vZCReIi0NiTFEMleznMFQT2O6Mp3A0VuugsxcH0sx6Y9yBLilyNMMJDsmtaOfhUvQiSmPh8ahZrmjs5hhwMmETGQ9Tp2mJVzRtmkDqXlPv6AovD4uhvfMohrMp4ssjOWC6JCwLKzgya7jSX+AbvhkHBmnQGrlFMWLd9qTW4ZviDSomjiZfEjaJRnOIW0Yq+Li7Jz1of3+wuYrZ/lziMHvampg4llRqUSl8APM4sRyndwj+oL0w5i+KT4tdRTWrSnCvZckazJMjfpWK9Zyn0jnOGKvwIDAQAB";
	public JniHelper(AppActivity activity) {
		sActivity = activity;
		instance = this;
		sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//创建GP购买检测的管理对象
		mHelper = new IabHelper(sActivity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs asynchronously after the constructor returns; only this callback decides
            // whether purchases are allowed.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(TAG,"setup iab失败:" + result);
                    isCanUseBuy = false;
                    return;
                }else{
                	Log.e(TAG,"setupiab成功:" + result);
                	isCanUseBuy = true;
                }
            }
        });
	}
	
	public IabHelper getmHelper() {
		return mHelper;
	}

	public void setmHelper(IabHelper mHelper) {
		this.mHelper = mHelper;
	}

	/**
	 * Each call builds a new helper with its own billing setup and overwrites the static activity
	 * and instance.
	 */
	public static JniHelper init(AppActivity activity)
	{
		return new JniHelper(activity);
	}
	
	/**
	 * Returns the object the constructor stored, or null before the first construction; the next
	 * method does the same for the activity.
	 */
	private static Object getSingletonInstance()
	{
		return instance;
	}
	
	private static Object getSingletonInstanceForApp()
	{
		return sActivity;
	}
	

	public static native void quit();
	public static native void buySuccess(int i);
	
	public static native void buyFailed(int i);
	
	
	// 退出提示框
	private void quitDialog(){
		AlertDialog.Builder startBuilder = new AlertDialog.Builder(sActivity);
		String startStatement = "退出游戏？";
		startBuilder.setTitle(sActivity.getString(R.string.app_name))
		.setMessage(startStatement)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quit();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog ad = startBuilder.create();
		// 设置触摸对话框意外的地方取消对话框
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}
	
	/**
	 * Codes 1, 4, 5 and 10 are handled; any other code is dropped without effect.
	 */
	public void cppDialog(int code){
		mHandler.sendEmptyMessage(code);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * dialogs and toasts run there rather than on the native caller's thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				quitDialog();
				break;
			case 4:
				Toast.makeText(sActivity, "Purchase failed!", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(sActivity, "Purchase succeeded!", Toast.LENGTH_SHORT).show();
				break;
			case 10:
				
				if (isCanUseBuy) {
	        		String payload = "";
	        		// realIndex is zero-based, so index 4 launches SKU "5"; the index is read when
	        		// the message is handled, not when buy was called.
	        		currentSku = unionIds[realIndex];
	        		try {
						mHelper.launchPurchaseFlow(sActivity, currentSku,
				        	      RC_REQUEST, onIabPurchasefinishedListener, payload);
					} catch (IllegalStateException e) {
						Toast.makeText(sActivity, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				} else {
					Toast.makeText(sActivity, "Does not support", Toast.LENGTH_LONG).show();
				}
				break;
			}
		};
	};
	
	
	/**
	 * Falls back to fifteen zeros when no subscriber id is available, so callers never receive
	 * null from this method.
	 */
	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getSubscriberId() != null) {
			return tm.getSubscriberId();
		}
		return "000000000000000";
	}

	/**
	 * Returned by isUnion when no prefix matches, including for the all-zero fallback.
	 */
	static int noSim = 10000;
	
	/**
	 * Maps the IMSI's first five digits to 1, 2 or 3; for example "46007..." gives 2.
	 */
	public static int isUnion() {
		String imsi = getIMSI(sActivity);
		if (imsi.startsWith("46001")) {
			return 1;
		} else if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) {
			return 2;
		} else if (imsi.startsWith("46003")) {
			return 3;
		} else
			return noSim;
	}
    
    /**
     * The exception path only catches a failure while posting; later purchase errors arrive
     * through the listeners.
     */
    public void buy(int i){
    	realIndex = i;
    	Log.e(TAG, "realIndex : " + realIndex);
    	try {
			cppDialog(10);
		} catch (Exception e) {
			buyFailedJava(realIndex);
			e.printStackTrace();
		}
    }
    

    private IabHelper.OnIabPurchaseFinishedListener onIabPurchasefinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener() {
	// On failure it queries the inventory to recover an item already owned; on success it consumes
	// only a SKU equal to currentSku, and a mismatch reports nothing.
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
	    if (result.isFailure()) {
	    	mHelper.queryInventoryAsync(mQueryFinishedListener);
	    }
	    else if (info.getSku().equals(currentSku)) {
	    	mHelper.consumeAsync(info, mConsumeFinishedListener);
	    }
	}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    // Consuming lets the same SKU be bought again; the success or failure result is also shown
	    // as a toast.
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        if (result.isSuccess()) {
	            // Handle consume success.
				buySuccessJava(realIndex);
				cppDialog(5);
	        }
	        else {
	            // handle error
				buyFailedJava(realIndex);
				cppDialog(4);
	        }
	    }
	};
	/**
	 * Parallel to descs and unionIds by realIndex, 27 entries each; values are divided by 100
	 * before reporting, so 600 becomes 6.
	 */
	private int[] moneys = {200,200,200,200,600,600,600,600,600,800,1000,1600,600,800,1000,1600,600,600
			,600,600,1200,800,600,600,600,600,600};
	
	private String[] descs = {
			"战斗界面无敌加速，仅需X.XX元,获取更好的游戏体验。",
			"战斗界面机枪，横扫一切敌人，仅需X.XX元，获取更好的游戏体验。",
			"战斗界面吸金石，仅需X.XX元，获取更好的游戏体验。",
			"战斗界面保护罩，仅需X.XX元，获取更好的游戏体验。",
			"角色购买，仅需X.XX元，获取更好的游戏体验。",
			"角色购买，仅需X.XX元，获取更好的游戏体验。",
			"角色购买，仅需X.XX元，获取更好的游戏体验。",
			"角色购买，仅需X.XX元，获取更好的游戏体验。",
			"购买3w银币，仅需X.XX元，获取更好的游戏体验。",
			"购买6w银币，仅需X.XX元，获取更好的游戏体验。",
			"购买10w银币，仅需X.XX元，获取更好的游戏体验。",
			"购买20w银币，仅需X.XX元，获取更好的游戏体验。",
			"立刻获得，30体力值，仅需X.XX元，获取更好的游戏体验。",
			"立刻获得，75体力值，仅需X.XX元，获取更好的游戏体验。",
			"立刻获得，160体力值，仅需X.XX元，获取更好的游戏体验。",
			"立刻获得，300体力值，仅需X.XX元，获取更好的游戏体验。",
			"主界面中购买,仅需X.XX元，获取更好的游戏体验。",
			"主界面中购买,仅需X.XX元，获取更好的游戏体验。",
			"主界面中购买,仅需X.XX元，获取更好的游戏体验。",
			"主界面中购买,仅需X.XX元，获取更好的游戏体验。",
			"立刻获得角色；陛下，你俺懂，找路，利器以及银币10W，仅需X.XX元。从此变成高富帅。",
			"立刻获得暴走，保护罩，机枪，吸铁石.各10个，仅需X.XX元，获取更好的游戏体验。",
			"解锁人物并接力，仅需X.XX元，获取更好的游戏体验。",
			"解锁人物并接力，仅需X.XX元，获取更好的游戏体验。",
			"解锁人物并接力，仅需X.XX元，获取更好的游戏体验。",
			"解锁人物并接力，仅需X.XX元，获取更好的游戏体验。",
			"解锁人物并接力，仅需X.XX元，获取更好的游戏体验。"
			};
	
	private String[] unionIds = { "1", "2", "3", "4",
			"5", "6", "7", "8",
			"9", "10", "11", "12",
			"13", "14", "15", "16",
			"17", "18", "19", "20",
			"21", "22", "23", "24",
			"25", "26", "27"};
	
	
	int realIndex = 0;
	
	/**
	 * queueEvent runs the native callback on the GL thread, where the game code runs; the
	 * analytics figures use the arrays at realIndex.
	 */
	public void buySuccessJava(final int index){
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				buySuccess(index);
				// Integer division: 1600/100 gives 16 and 200/100 gives 2.
				UMGameAgent.buy(unionIds[realIndex], 1, moneys[realIndex]/100);
				UMGameAgent.pay(moneys[realIndex]/100, unionIds[realIndex], 1, moneys[realIndex]/100, 5);
				MobclickAgent.onEvent(sActivity, realIndex+"");
			}
		});
	}
	
	public void buyFailedJava(final int index){
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				buyFailed(index);
				// Evaluated left to right as an int sum then a string, so index 4 gives event id
				// "104", kept apart from the success ids.
				MobclickAgent.onEvent(sActivity, 100+realIndex+"");
			}
		});
	}
	
	 /**
	  * Used for purchases recovered from the inventory; it reports the result without showing a
	  * toast.
	  */
	 IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerForHas =
		        new IabHelper.OnConsumeFinishedListener() {
		    public void onConsumeFinished(Purchase purchase, IabResult result) {
		        Log.e(TAG, "消费物品，in OnConsumeFinishedListener . product id = " + realIndex);

		        if (result.isSuccess()) {
		        	buySuccessJava(realIndex);
		        } else {
		            // handle error
		        	buyFailedJava(realIndex);
		        }
		    }
		};
	
	/**
	 * Returns silently when the helper is gone or the query failed, so no success or failure is
	 * reported in those cases.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	        if (mHelper == null) return;

	        if (result.isFailure()) {
	        	return;
	        }
	        
			try {
				if (inv.hasPurchase(currentSku)) {
					mHelper.consumeAsync(inv.getPurchase(currentSku),
							mConsumeFinishedListenerForHas);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};
	/**
	 * Reads a string from the application's manifest meta-data; returns null when the key is
	 * absent.
	 */
	public String getXMLValueByName(String key){
		ApplicationInfo appInfo = null;
		try {
			appInfo = sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo.metaData.getString(key);
	}
}
