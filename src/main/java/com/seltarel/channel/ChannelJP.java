/*
 * Connects a Cocos2d-x Lua game to the SDKTxwyPassport account, payment and review SDK. Lua calls
 * these public methods with JSON strings and integer Lua function handles, and results come back
 * as JSON strings through Cocos2dxLuaJavaBridge. initSdk must run first, because it stores the
 * activity that every other method uses and registers the app with the SDK. Sign-in, payment, user
 * center, customer service and store review are started on the UI thread, while every Lua callback
 * is posted to the GL thread. The host activity forwards its lifecycle, activity-result and
 * permission-result events here so the SDK receives them.
 */
package com.seltarel.channel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.Constants;

import jp.xdg.and.cljj.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class ChannelJP {
    
    // debug TAG
    static final String TAG = "xdjp";
    
    /**
     * These codes are sent unchanged as storeReviewType to the store review Lua handle, so Lua
     * must match 1, 2 and 3.
     */
    private static int StoreReviewType_TouchNow = 1;//立即評論
    private static int StoreReviewType_TouchLater = 2;//稍後評論
    private static int StoreReviewType_TouchRefuse = 3;//拒絕評論
    /**
     * Set only by initSdk with a non-null context; until then it is null, so initSdk must precede
     * every other call.
     */
    private Cocos2dxActivity mActivity;
    /**
     * Each Lua handle starts at -1, meaning none, and every callback checks for -1 before calling
     * Lua; each setter overwrites the previous handle.
     */
    protected int mLoginCallbackFunc = -1;
    protected int mLogoutCallbackFunc = -1;
    protected int mPurchaseCallbackFunc = -1;
    protected int mStoreReviewCallbackFunc=-1;//星評回調
    protected boolean mInitResult = false;
    /**
     * True only after sign-in returns passport info; cleared when sign-in returns none or on
     * doSdkQuit.
     */
    protected boolean mIsLogin = false;
	/**
	 * reqPermission passes each entry, in this order, to the SDK's per-permission request.
	 */
	protected String[] needPermissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_TASKS,
            Manifest.permission.VIBRATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * A null context is ignored and leaves mActivity null; any other context is cast to
	 * Cocos2dxActivity, which throws ClassCastException for other types. The app ID, key and fuid
	 * come from string resources, and permission requests start only after the language is set.
	 */
	public void initSdk(Context context){
	    if(context != null){
	        mActivity = (Cocos2dxActivity)context;
	        String appID = mActivity.getString(R.string.jp_AppID);
            String appKey = mActivity.getString(R.string.jp_AppKey);
            String fuid = mActivity.getString(R.string.jp_fuid);
            SDKTxwyPassport.setAppInfo(mActivity, appID, appKey, fuid);
            SDKTxwyPassport.setLanguage(mActivity, "jp");
            reqPermission();
        }
	}

    /**
     * The SDK's permission alert is started before the individual requests.
     */
    private void reqPermission() {
        SDKTxwyPassport.startPermissionsAlert(mActivity);
        for (String permission : needPermissions) {
            SDKTxwyPassport.requstPermissionForResult(mActivity, permission);
        }
    }
    
	/**
	 * The Lua handle is stored before sign-in starts. When the SDK reports completion, a null
	 * passport info marks the user logged out and sends "loginFail" to the logout handle, not the
	 * login handle; otherwise the user is marked logged in and a JSON result goes to the login
	 * handle.
	 */
	public void doSdkLogin(int LoginFunc) {
		this.mLoginCallbackFunc = LoginFunc;
		mActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
				SDKTxwyPassport.signIn(mActivity, new SDKTxwyPassport.SignInDelegete() {

					@Override
					public void txwyDidPassport() {

						// Fetched after the delegate fires; final so the GL-thread runnable can
						// capture it.
						final SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(mActivity);
						if (info == null) {
							// The flag is updated before the Lua callback is queued, so isLogin is
							// already false when Lua receives "loginFail".
							setLogin(false);
							mActivity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
                                    if (ChannelJP.this.mLogoutCallbackFunc != -1) {
										Cocos2dxLuaJavaBridge
												.callLuaFunctionWithString(
                                                        ChannelJP.this.mLogoutCallbackFunc,
														"loginFail");
									}
								}
							});
						} else {
                            setLogin(true);
                            mActivity.runOnGLThread(new Runnable() {
								@Override 
								public void run() {
									Log.e(TAG, "login success");
									Log.e(TAG, "" + info.uid);
									// For uid 12345, a guest and a bound phone, Lua receives
									// {"platform":1,"userId":"12345","sid":...,"uname":...,"isGuest":1,"isBindPhoneNum":1};
									// the booleans become 0 or 1.
									JSONObject json = new JSONObject();
									try {
										json.put("platform", 1);
										String userId = "" + info.uid;
										json.put("userId", userId);
										json.put("sid", info.sid);
										json.put("uname", info.uname);
										json.put("isGuest", info.isGuest ? 1 : 0);
										json.put("isBindPhoneNum", info.isBindPhoneNum ? 1 : 0);
										String retStr = json.toString();
										// the result holds the session id, so only the user id is logged
										Log.i(TAG + ": retStr = ", "userId:" + userId);
										if (ChannelJP.this.mLoginCallbackFunc != -1) {
											Cocos2dxLuaJavaBridge
													.callLuaFunctionWithString(
															ChannelJP.this.mLoginCallbackFunc,
															retStr);
										}
									} catch (Exception e) {
										// A JSON error is only printed, and the login handle is
										// then not called.
										e.printStackTrace();
									}
								}
							});
							
						}
					}
					
				});
		    }
		});	
	}
	
	/**
	 * Runs on the caller's thread and makes no Lua callback.
	 */
	public void doSdkQuit() {
		SDKTxwyPassport.signOut(mActivity);
		setLogin(false);
	}
	
	public void setloginCallbackFunc(int loginCallback) {
		this.mLoginCallbackFunc = loginCallback;
	}
	
	/**
	 * Sets the only handle told about a failed sign-in, which receives the string "loginFail".
	 */
	public void setLogoutCallbackFunc(int logout_callback) {
		this.mLogoutCallbackFunc = logout_callback;
	}
	
	/**
	 * Expects JSON with serverID, roleName and clientVersion; optString turns missing keys into
	 * empty strings, and malformed JSON is printed and the user center is not opened.
	 */
	public void callUserCenter(final String data) {
		mActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
	          try {

	                Log.i(TAG, "callUserCenter data:[" + data + "]");
	                JSONObject json = new JSONObject(data);
	                String serverID = json.optString("serverID");
	                String roleName = json.optString("roleName");
	                String clientVersion = json.optString("clientVersion");
	                SDKTxwyPassport.userCenter(mActivity, serverID, roleName, clientVersion);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
		    }
		});
	}
	public boolean isLogin() {
		return this.mIsLogin;
	}
	
	private void setLogin(boolean bRet) {
		this.mIsLogin = bRet;
	}
	

	/**
	 * The data JSON supplies itemId, serverId, appExt1 and level. A missing or non-numeric level
	 * makes Integer.parseInt throw; the exception is only printed, so no payment starts and Lua
	 * hears nothing. For example,
	 * {"itemId":"gem_100","serverId":"s1","appExt1":"order42","level":"30"} starts a payment for
	 * role level 30.
	 */
	public void doSdkPay(final String data, final int payCallback) {
		// A second doSdkPay before the first finishes replaces this handle, so both results go to
		// the newer one.
		this.mPurchaseCallbackFunc = payCallback;
		
		mActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
				try {
				    Log.i(TAG, "doSdkPay data:[" + data + "]");
	                JSONObject json = new JSONObject(data);
	                
	                // Final so both listener paths can echo productID and payLoad back to Lua.
	                final String productID = json.optString("itemId");
	                final String serverId = json.optString("serverId");
	                final String payLoad = json.optString("appExt1");
                    final String roleLevelStr = json.optString("level");
                    int roleLevel = Integer.parseInt(roleLevelStr);

					showAlert("productID:"+productID
							+",serverId:"+serverId
							+",payLoad:"+payLoad
							+",roleLevelStr:"+roleLevelStr);

	                // onPayment and onCancel each post {"ret":...,"productID":...,"payLoad":...}
	                // to the purchase handle on the GL thread, with ret set to SUCCESS or FAIL.
	                SDKTxwyPassport.payWithProductID(mActivity, productID, serverId, payLoad,roleLevel, new SDKTxwyPassport.PaymentListener() {
						
						@Override
						public void onPayment(SkuDetails skuDetail) {

							Log.i(TAG, "pay success");

							mActivity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									JSONObject json = new JSONObject();
									try {
										json.put("ret", "SUCCESS");
										json.put("productID", productID);
										json.put("payLoad", payLoad);
									} catch (Exception e) {
										e.printStackTrace();
									}
									String retStr = json.toString();
                                    if (ChannelJP.this.mPurchaseCallbackFunc != -1) {
										Cocos2dxLuaJavaBridge
												.callLuaFunctionWithString(
                                                        ChannelJP.this.mPurchaseCallbackFunc,
														retStr);
									}
								}
							});
						}						
						
						@Override
						public void onCancel() {
						    Log.i(TAG, "pay fail");

							showAlert("onCancel pay false");
							mActivity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									JSONObject json = new JSONObject();
									try {
										json.put("ret", "FAIL");
										json.put("productID", productID);
										json.put("payLoad", payLoad);
									} catch (Exception e) {
										e.printStackTrace();
									}
									String retStr = json.toString();
                                    if (ChannelJP.this.mPurchaseCallbackFunc != -1) {
										Cocos2dxLuaJavaBridge
												.callLuaFunctionWithString(
                                                        ChannelJP.this.mPurchaseCallbackFunc,
														retStr);
									}
								}
							});
							
						}
					});
	                
	              } catch (Exception e) {
	                e.printStackTrace();
	              }
		    }
		});
		
	}
	/**
	 * Runs on the caller's thread. The keys differ from doSdkPay: serverID rather than serverId,
	 * and roleLevel rather than level. A non-integer roleLevel makes parseInt throw, and the SDK
	 * is not told; {"serverID":"s1","roleLevel":"12"} reports level 12.
	 */
	public void updateRoleInfo(final String data) {
		showAlert("updateRoleInfo " + data);
	    Log.i(TAG, "updateRoleInfo data:[" + data + "]");
        try {
            
            JSONObject json = new JSONObject(data);
            
            String serverID = json.optString("serverID");
            final String roleLevelStr = json.optString("roleLevel");
            int roleLevel = Integer.parseInt(roleLevelStr);
            SDKTxwyPassport.trackAccount(this.mActivity, serverID, roleLevel);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Of the lifecycle hooks, only onResume and onStop forward to the SDK; onStart, onPause and
	 * onDestroy just log.
	 */
	public void onStart() {
        Log.e(TAG, "onStart");	
	}
	
	public void onResume() {
        Log.e(TAG, "onResume");
        SDKTxwyPassport.onResume(mActivity);
	}
	
	public void onPause() {
        Log.e(TAG, "onPause");
	}
	
	public void onStop() {

        SDKTxwyPassport.onStop(mActivity);
        Log.e(TAG, "onStop");
	}
	
	public void onDestroy() {
        Log.e(TAG, "onDestroy");
	}
	
	
	/**
	 * The SDK gets the first chance to consume the result, and true means it did. Otherwise the
	 * app-settings request code only reaches showAlert with a success or failure message, other
	 * codes are ignored, and false is returned.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        if (SDKTxwyPassport.handleActivityResult(mActivity, requestCode, resultCode, data)) {
            return true;
        } else {
            // permissions
            if (requestCode == Constants.REQUEST_APP_SETTINGS) {
                if (resultCode == Activity.RESULT_OK) {
                    showAlert("权限获取成功");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    showAlert("权限获取失败");
                }
            }
            return false;
        }
	}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult");
        // The activity's permission results are passed to the SDK without being checked here.
        SDKTxwyPassport.onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    /**
     * The data string is only logged, and the SDK event takes no parameters.
     */
    public void eventTutorialComplete(final String data) {
        showAlert("eventTutorialComplete " + data);
	    Log.i(TAG, "eventTutorialComplete data:[" + data + "]");

        SDKTxwyPassport.evtCompletedTutorial(mActivity);

    }

    public void eventAchievementUnlock(final String data) {
        showAlert("eventAchievementUnlock " + data);
        Log.i(TAG, "eventAchievementUnlock data:[" + data + "]");
        SDKTxwyPassport.evtUnlockedAchievement(mActivity);

    }

    /**
     * Uses the same JSON keys and error handling as callUserCenter, but opens the SDK's bug report
     * screen.
     */
    public void callCustomerService(final String data) {
        showAlert("callCustomerService " + data);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                try {

                    Log.i(TAG, "callCustomerService data:[" + data + "]");
                    JSONObject json = new JSONObject(data);
                    String serverID = json.optString("serverID");
                    String roleName = json.optString("roleName");
                    String clientVersion = json.optString("clientVersion");
                    SDKTxwyPassport.bugReport(mActivity, serverID, roleName, clientVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * 设置星评功能
     */
    public void storeReview(final int callbackFunc){
        showAlert("storeReview ");
        // Stored before the dialog opens; each button sends {"storeReviewType":n} to this handle,
        // so choosing later sends {"storeReviewType":2}.
        mStoreReviewCallbackFunc=callbackFunc;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKTxwyPassport.storeReview(mActivity, new SDKTxwyPassport.storeReviewListener() {
                    @Override
                    public void onClickReview() {
                        Log.i(TAG,"storeReview click button storeReview now");
                        onStoreBtnCallback(StoreReviewType_TouchNow);
                    }

                    @Override
                    public void onClickWait() {
                        Log.i(TAG,"storeReview click button storeReview later");
                        onStoreBtnCallback(StoreReviewType_TouchLater);
                    }

                    @Override
                    public void onClickRefuse() {
                        Log.i(TAG,"storeReview click button refuse storeReview");
                        onStoreBtnCallback(StoreReviewType_TouchRefuse);
                    }
                });
            }
        });
    }

    /**
     * Moves from the SDK listener to the GL thread before calling Lua. The handle is read when the
     * runnable runs, so a handle replaced by a later storeReview call is the one used.
     */
    private void onStoreBtnCallback(final int type) {
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("storeReviewType", type);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String retStr = json.toString();
                if (mStoreReviewCallbackFunc != -1) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                            mStoreReviewCallbackFunc, retStr);
                }
            }
        });
    }
    /**
     * The flag goes straight to the SDK on the caller's thread.
     */
    public void firebaseMessageSwitch(boolean isOpen){
        SDKTxwyPassport.firebaseMessageSwitch(mActivity,isOpen);
    }

    /**
     * Debug alert hook; currently shows nothing.
     *
     * @param message the alert message
     */
    void showAlert(String message) {
    }

    /**
     * Shows a simple alert with the given message.
     *
     * @param message the alert message
     */
    void alert(String message) {
        // The dialog is built and shown on the caller's thread, so callers need to be on the UI
        // thread; the OK button has no listener and only dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
