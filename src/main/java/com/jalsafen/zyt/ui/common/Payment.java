/*
 * Shows the orders waiting for settlement with their count and total highlighted, and starts
 * settlement when the user confirms. The settle button rejects a zero count and checks that the
 * current device type is connected: scanFlag for ME11, UiHelper.isDeviceConnected for M35, C821
 * and ME30. If connected it opens Paying with field 48 text built from the count and amount;
 * otherwise it opens that device's search screen for a result. A search that returns RESULT_OK
 * with request code 200 leads to Paying the same way, and both back paths go to OrderScreen.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.bean.OrderSettleListBean;
import com.jalsafen.utils.core.util.AmountUtil;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.adptr.list.OrderSimpleAdapter;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;

/**
 * 
 * 功能 : 订单结算页面
 * 
 */
public class Payment extends Activity implements View.OnClickListener
{
    /**
     * 订单列表
     */
    private ListView orderList;
    
    /**
     * 订单适配器
     */
    private OrderSimpleAdapter orderAdapter;
    
    /**
     * 结算订单数量
     */
    String count;
    
    /**
     * 结算订单金额
     */
    String amount;
    
    /**
     * 订单模型
     */
    private OrderSettleListBean orders;
    
    /**
     * 订单统计
     */
    private TextView todayPayView;
    
    /**
     * 结算
     */
    private Button payButton;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);
        initViews();
    }
    
    /**
     * 初始化
     * 
     */
    private void initViews()
    {
        // 订单金额统计
        todayPayView = (TextView) findViewById(R.id.today_pay);
        
        // 订单列表
        orderList = (ListView) findViewById(R.id.order_list);
        
        // 订单模型
        orders = (OrderSettleListBean) getIntent().getSerializableExtra("orders");
        // The orders extra must be present, since a null bean makes orders.orderList throw here
        // and the screen cannot open.
        orderAdapter = new OrderSimpleAdapter(this, orders.orderList);
        orderList.setAdapter(orderAdapter);
        
        // 结算按钮
        payButton = (Button) findViewById(R.id.pay_ok);
        payButton.setOnClickListener(this);
        
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.settle);
        
        // count and amount keep their display text until buildDomain48 rewrites them.
        count = orders.waitSettleCount;
        
        amount = AmountUtil.formatAmount(orders.waitSettleSum);
        // 订单统计文字
        String statsText = this.getString(R.string.pay_today);
        
        // pay_today receives the count first and then the formatted amount as format arguments.
        statsText = String.format(statsText, count, amount);
        
        // Each highlight starts where indexOf finds the value's first occurrence in the formatted
        // text and covers that value's length.
        int[] position =
                { statsText.indexOf(count), statsText.indexOf(amount) };
        
        SpannableStringBuilder styledText = new SpannableStringBuilder(statsText);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 108, 0));
        
        // 格式定义处理
        styledText.setSpan(fcs, position[0], position[0] + count.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        styledText.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), position[1], position[1] + amount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        
        todayPayView.setText(styledText);
    }
    
    /**
     * ISO8583 48域数据
     */
    private String buildDomain48()
    {
        // Removes the thousands separators and the decimal point, so an amount text such as
        // 1,234.50 becomes 123450 before it goes to HexUtil.padLeft with width 12. This overwrites
        // the amount and count fields.
        amount = amount.replaceAll(",", "");
        amount = amount.replace(".", "");
        amount = HexUtil.padLeft(amount, 12);
        count = HexUtil.padLeft(count, 3);
        
        // Field 48 is the amount followed by the count, passed to HexUtil.padRight with length 62.
        StringBuilder domainData48Builder = new StringBuilder(amount);
        domainData48Builder.append(count);
        return HexUtil.padRight(domainData48Builder.toString(), 62);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // 点击【结算】
            case R.id.pay_ok:
            {
                // 订单数量为0
                if (count.equals("0"))
                {
                    // 提示：没有待结算的订单
                    UiHelper.showToast(this, getString(R.string.no_settleed_order));
                    break;
                }
                // 设备ME11是否连接上
                if (AppContext.getCurrentDevice() == DeviceType.ME11)
                {
                    // ME11 readiness comes from AppContext.scanFlag, and when it is false only a
                    // toast appears. The other device types ask UiHelper.isDeviceConnected and
                    // offer a search screen instead.
                    if (!AppContext.scanFlag)
                    {
                        UiHelper.showToast(this, getString(R.string.connect_device_tips));
                        break;
                    }
                    Intent intent = new Intent(this, Paying.class);
                    intent.putExtra("domain48", buildDomain48());
                    startActivity(intent);
                    finish();
                }
                // 联迪设备M35是否连接上
                else if (AppContext.getCurrentDevice() == DeviceType.M35)
                {
                    if (UiHelper.isDeviceConnected(DeviceType.M35))
                    {
                        Intent intent = new Intent(this, Paying.class);
                        intent.putExtra("domain48", buildDomain48());
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        // The search screen is started for a result with request code 200, also
                        // passed as the REQUEST_CODE extra, and onActivityResult continues from
                        // its answer.
                        Intent intent = new Intent(this, BtSearchLandi.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }
                else if (AppContext.getCurrentDevice() == DeviceType.C821)
                {
                    if (UiHelper.isDeviceConnected(DeviceType.C821))
                    {
                        Intent intent = new Intent(this, Paying.class);
                        intent.putExtra("domain48", buildDomain48());
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Intent intent = new Intent(this, BtSearchCenterm.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }
                else if (AppContext.getCurrentDevice() == DeviceType.ME30)
                {
                    if (UiHelper.isDeviceConnected(DeviceType.ME30))
                    {
                        Intent intent = new Intent(this, Paying.class);
                        intent.putExtra("domain48", buildDomain48());
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Intent intent = new Intent(this, BtSearchNewLand.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }
                
            }
                // A device type outside the four checked above does nothing when the settle button
                // is pressed.
                break;
            
            case R.id.main_head_back:
            {
                startActivity(new Intent(this, OrderScreen.class));
                finish();
                break;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK with request 200 moves on to Paying; the device connection is not checked
        // again here.
        if (resultCode == Activity.RESULT_OK && requestCode == 200)
        {
            Intent intent = new Intent(this, Paying.class);
            intent.putExtra("domain48", buildDomain48());
            startActivity(intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back behaves like the header back view and opens OrderScreen, and volume keys
                // are consumed with no effect.
                startActivity(new Intent(Payment.this, OrderScreen.class));
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
