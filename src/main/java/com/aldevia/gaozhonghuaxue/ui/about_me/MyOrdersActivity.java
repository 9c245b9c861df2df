/*
 * Shows the signed-in user's order history. onCreate sets up the list and a LoadSir loading
 * wrapper, then getMyOrderList runs a "getOrders" command through RedApi on a worker thread. The
 * worker parses the JSON reply into OrderInfo objects and posts the outcome as a Message.
 * MyHandler passes that Message to handleMsg on the main thread, which fills the shared list,
 * shows the empty prompt, or shows an error page or a login dialog. A successful login, through
 * the Tencent listener or a WeChat-login broadcast, flags home and course data for refresh and
 * restarts the fetch; onDestroy interrupts and joins any running command before dropping queued
 * messages and the receiver.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.tencent.tauth.Tencent;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.model.OrderInfo;
import com.aldevia.gaozhonghuaxue.ui.home.HomeFragment;
import com.aldevia.gaozhonghuaxue.ui.my_course.MyCourseFragment;
import com.aldevia.gaozhonghuaxue.utils.ITencentLoginListener;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.LoadingCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.NetworkErrorCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.SysBusyCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.UnknownErrorCallback;
import com.aldevia.redsdk.RedApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersActivity extends SwipeBackBaseActivity {
    /**
     * Message ids for the worker's outcomes and for the retry request; each maps to one case in
     * handleMsg, so the values must stay distinct.
     */
    private final int MSG_ID_GET_MY_ORDER_LIST_SUCCESS = 0;
    private final int MSG_ID_GET_MY_ORDER_LIST_NEED_LOGIN = 1;

    private final int MSG_ID_CMD_FAIL_NETWORK_ERROR = 2;
    private final int MSG_ID_CMD_FAIL_SYS_BUSY = 3;
    private final int MSG_ID_CMD_FAIL_UNKNOWN_ERROR = 4;
    private final int MSG_ID_CMD_RETRY_GET_RESOURCE = 5;


    private ListView mLvMyOrders;
    private LinearLayout mLayoutNoOrderPrompt;
    /**
     * Shared by reference with OrderListAdapter and changed only in handleMsg on the main thread.
     */
    private List<OrderInfo> mOrderList = new ArrayList<>();
    private OrderListAdapter mOrderListAdapter;
    /**
     * Handle from RedApi for the current command, used both to run it and to interrupt it; stays 0
     * until the first fetch.
     */
    private int mCmdHandle = 0;
    /**
     * Null until the first fetch, then always the most recent worker, even after it has finished;
     * joining a finished thread returns at once.
     */
    private Thread mGetMyOrderListCmdThread;
    private LoadService mLoadService;
    private MyBroadcastReceiver mBroadcastReceiver;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper, and it
     * holds the activity only weakly.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @SuppressWarnings("unchecked")
    public void handleMsg(Message message) {
        switch (message.what) {
            case MSG_ID_GET_MY_ORDER_LIST_SUCCESS:
                // The list is refilled here on the main thread, where the adapter reads it. It is
                // cleared in place, never reassigned, because the adapter holds this same List
                // instance.
                mOrderList.clear();
                mOrderList.addAll((List<OrderInfo>) message.obj);
                // An empty result shows the no-order prompt and hides the ListView instead of
                // showing an empty list.
                if (mOrderList.size() > 0) {
                    mOrderListAdapter.notifyDataSetChanged();
                    mLayoutNoOrderPrompt.setVisibility(View.GONE);
                    mLvMyOrders.setVisibility(View.VISIBLE);
                } else {
                    mLayoutNoOrderPrompt.setVisibility(View.VISIBLE);
                    mLvMyOrders.setVisibility(View.GONE);
                }
                // Swaps the loading or error page for the real content in both the empty and
                // non-empty cases.
                mLoadService.showSuccess();
                break;
            case MSG_ID_GET_MY_ORDER_LIST_NEED_LOGIN:
                // The loading page is cleared first so the login dialog sits over the page, and
                // the dialog is only built while the activity is not finishing.
                mLoadService.showSuccess();
                if (!isFinishing()) {
                    SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
                    alertDialog.setTitleText(getString(R.string.login_alert_title))
                            .setContentText("请登录查看你的订单列表")
                            .setConfirmText(getString(R.string.btn_login))
                            .setConfirmClickListener(sweetAlertDialog -> {
                                sweetAlertDialog.dismissWithAnimation();

                                //发起登录指令
                                MyApplication myApplication = (MyApplication) getApplication();
                                // A successful login reaches mTencentLoginListener, which
                                // refetches the orders.
                                myApplication.showLoginDlg(mTencentLoginListener);
                            })
                            .show();
                }
                break;
            case MSG_ID_CMD_FAIL_NETWORK_ERROR:
                // The callbacks registered for these error pages do nothing; tapping them retries
                // through the reload listener given to LoadSir in onCreate.
                mLoadService.showCallback(NetworkErrorCallback.class);
                break;
            case MSG_ID_CMD_FAIL_SYS_BUSY:
                mLoadService.showCallback(SysBusyCallback.class);
                break;
            case MSG_ID_CMD_FAIL_UNKNOWN_ERROR:
                mLoadService.showCallback(UnknownErrorCallback.class);
                break;
            case MSG_ID_CMD_RETRY_GET_RESOURCE:
                //强制更新HomeFragment和MyCourseFragment的数据
                HomeFragment.mNeedUpdateData = true;
                MyCourseFragment.mNeedUpdateData = true;
                retryGetResource();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        mLayoutNoOrderPrompt = findViewById(R.id.layout_my_orders_no_order_prompt);
        mLvMyOrders = findViewById(R.id.lv_my_orders);

        super.setToolbarTitle(R.string.about_me_orders);

        //注册自定义广播接收器
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS);
        // Listens for the WeChat login success action only; unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);


        // Wraps the activity content in a load service; its reload listener shows the loading page
        // and fetches again when an error page is tapped.
        mLoadService = LoadSir.getDefault().register(this, v -> {
            mLoadService.showCallback(LoadingCallback.class);
            getMyOrderList();
        }).setCallBack(NetworkErrorCallback.class, (context, view) -> {
        }).setCallBack(SysBusyCallback.class, (context, view) -> {
        }).setCallBack(UnknownErrorCallback.class, (context, view) -> {
        });

        // The adapter receives the same list instance that handleMsg refills.
        mOrderListAdapter = new OrderListAdapter(this, mOrderList);
        mLvMyOrders.setAdapter(mOrderListAdapter);

        // Starts only after the adapter and load service exist, since the worker's result touches
        // both.
        getMyOrderList();
    }


    /**
     * Only one fetch runs at a time. Any earlier command is interrupted and its thread joined
     * before mCmdHandle and the thread are replaced. The join blocks the calling (UI) thread until
     * the old command returns.
     */
    private void getMyOrderList() {
        if (mGetMyOrderListCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetMyOrderListCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A new handle is taken for each command, after any old command has been stopped.
        mCmdHandle = RedApi.getInstance().getHandle();
        // The worker reads mCmdHandle when it runs, which is already the handle just assigned
        // above.
        mGetMyOrderListCmdThread = new Thread(() -> {
            //构造请求指令
            JSONObject reqJson = new JSONObject();
            try {
                reqJson.put("cmd", "getOrders");
                reqJson.put("appId", AppConstants.RED_APP_ID);
                reqJson.put("sessionId", ((MyApplication) getApplication()).getRedSessionId());
            } catch (JSONException e) {
                Log.e("xiao", "parse json fail:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR); //未知错误
                return;
            }

            //调用Red命令
            String cmdResult = RedApi.getInstance().execCommand(mCmdHandle, reqJson.toString());

            if (null == cmdResult) {
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                return;
            }
            Log.d("xiao", "resp:" + cmdResult);

            //解析返回结果
            JSONObject cmdResultJson;
            try {
                cmdResultJson = new JSONObject(cmdResult);
                // errCode 0 means success, -10 means the user must log in, and any other value,
                // e.g. 5, is treated as an unknown error.
                int errCode = cmdResultJson.getInt("errCode");
                if (0 == errCode) {
                    // The orders are collected in a new list and handed to the main thread with
                    // the result. Any getX failure below throws JSONException and is reported as
                    // an unknown error.
                    List<OrderInfo> orderList = new ArrayList<>();
                    // Expects a reply shaped like {"errCode":0,"cmdResult":{"orders":[{...}]}}; a
                    // missing key throws and falls to the catch below.
                    final JSONArray ordersJsonArray = cmdResultJson.getJSONObject("cmdResult").getJSONArray("orders");
                    for (int i = 0; i < ordersJsonArray.length(); ++i) {
                        JSONObject orderJson = ordersJsonArray.getJSONObject(i);
                        OrderInfo orderInfo = new OrderInfo();
                        orderInfo.payType = orderJson.getInt("payType");
                        orderInfo.tradeNum = orderJson.getString("tradeNum");
                        orderInfo.tradeTime = orderJson.getString("tradeTime");
                        orderInfo.goodsId = orderJson.getString("goodsId");
                        // The reply's "amount" is kept in cents; getView divides it by 100 for
                        // display.
                        orderInfo.totalFeeInCent = orderJson.getInt("amount");
                        orderInfo.goodsDesc = orderJson.getString("goodsDesc");
                        orderList.add(orderInfo);
                    }
                    // The list travels in Message.obj, so the worker never touches mOrderList
                    // itself.
                    mHandler.obtainMessage(MSG_ID_GET_MY_ORDER_LIST_SUCCESS, orderList).sendToTarget();
                } else if (-10 == errCode) {
                    mHandler.sendEmptyMessage(MSG_ID_GET_MY_ORDER_LIST_NEED_LOGIN);    //需要登陆
                } else {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR); //未知错误
                }
            } catch (JSONException e) {
                Log.e("xiao", "parse json fail:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR); //未知错误
            }
        });
        mGetMyOrderListCmdThread.start();
    }


    /**
     * Shared retry path for the broadcast message and the Tencent login listener: it shows the
     * loading page, then refetches.
     */
    private void retryGetResource() {
        mLoadService.showCallback(LoadingCallback.class);
        getMyOrderList();
    }

    /**
     * Reads the list passed to its constructor directly, so the owner must call
     * notifyDataSetChanged after changing it.
     */
    private static class OrderListAdapter extends BaseAdapter {
        private Context mContext;
        private List<OrderInfo> mOrderList;

        /**
         * Caches the four text views of one row so a recycled row skips findViewById.
         */
        static class OrderListItemHolder {
            TextView tvGoodsDesc;
            TextView tvOrderNum;
            TextView tvOrderTime;
            TextView tvOrderAmount;
        }

        OrderListAdapter(Context context, List<OrderInfo> orderList) {
            mContext = context;
            mOrderList = orderList;
        }

        @Override
        public int getCount() {
            return mOrderList.size();
        }

        @Override
        public Object getItem(int position) {
            return mOrderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderListItemHolder holder;

            // A null convertView means a new row must be inflated and tagged with its holder;
            // otherwise the tag of the recycled row is reused.
            if (null == convertView) {
                holder = new OrderListItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_order_list_item, parent, false);
                holder.tvGoodsDesc = convertView.findViewById(R.id.tv_order_list_item_goods_desc);
                holder.tvOrderNum = convertView.findViewById(R.id.tv_order_list_item_order_num);
                holder.tvOrderTime = convertView.findViewById(R.id.tv_order_list_item_order_time);
                holder.tvOrderAmount = convertView.findViewById(R.id.tv_order_list_item_order_amount);
                convertView.setTag(holder);
            } else {
                holder = (OrderListItemHolder) convertView.getTag();
            }

            holder.tvGoodsDesc.setText(mOrderList.get(position).goodsDesc);
            holder.tvOrderNum.setText(mOrderList.get(position).tradeNum);
            holder.tvOrderTime.setText(mOrderList.get(position).tradeTime);
            // Converts cents to a two-decimal amount with a small currency sign, e.g. 1999 becomes
            // 19.99 and displays as ¥19.99; the default locale picks the decimal separator.
            holder.tvOrderAmount.setText(Html.fromHtml(String.format(Locale.getDefault(),"<small>¥</small>%.2f", 1.0f * mOrderList.get(position).totalFeeInCent/100)));

            return convertView;
        }
    }

    /**
     * Does the same work as the MSG_ID_CMD_RETRY_GET_RESOURCE case in handleMsg, so both login
     * routes refresh the data the same way.
     */
    private final ITencentLoginListener mTencentLoginListener = () -> {
        //强制更新HomeFragment和MyCourseFragment的数据
        HomeFragment.mNeedUpdateData = true;
        MyCourseFragment.mNeedUpdateData = true;
        retryGetResource();
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MyApplication myApplication = (MyApplication) getApplication();
        // Forwards the result to the Tencent SDK with the application's QQ login listener, so a QQ
        // login started from this screen can complete.
        Tencent.onActivityResultData(requestCode, resultCode, data, myApplication.mQQLoginListener);
    }

    @Override
    protected void onDestroy() {
        // Stops the running command the same way getMyOrderList does, so no worker is left running
        // after the activity is gone; the join blocks the main thread until the command returns.
        if (mGetMyOrderListCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetMyOrderListCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A result still queued is dropped, as the screen it was for is gone. The broadcast receiver
        // registered in onCreate is released here. It is set to null so it is not unregistered
        // twice.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if (null != mBroadcastReceiver) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    private static class MyHandler extends Handler {
        /**
         * A weak reference keeps a queued message from holding the destroyed activity; if the
         * activity has been collected, the message is ignored.
         */
        private final WeakReference<MyOrdersActivity> reference;

        MyHandler(MyOrdersActivity activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyOrdersActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored rather than dereferenced.
            if ((null != action) && action.equals(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS)) {
                // The retry goes through the handler, so it runs in handleMsg like the other
                // events and is discarded with the queue in onDestroy.
                mHandler.sendEmptyMessage(MSG_ID_CMD_RETRY_GET_RESOURCE);
            }
        }
    }
}
