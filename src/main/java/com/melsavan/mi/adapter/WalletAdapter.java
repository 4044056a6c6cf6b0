/*
 * Binds Wallet transaction records to rows of the item_wallet layout, showing each record's trade
 * type name, signed amount, creation time and order number. The constructor reads two colors and
 * the wallets_type string array from resources once. getView formats each field as it binds it.
 * The amount gets a prefix and color chosen by its sign, and simpleDateString reparses the time
 * string into a shorter form.
 */
package com.melsavan.mi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.mode.json.Wallet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WalletAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Wallet> walletsList;
    int darkgrey;
    int black;
    String[] wallets_type=null;

    public WalletAdapter(Context context, List<Wallet> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        walletsList = list;
        Resources res = context.getResources();
        darkgrey = res.getColor(R.color.darkgrey);
        black = res.getColor(R.color.black);
        wallets_type=res.getStringArray(R.array.wallets_type);
    }

    @Override
    public int getCount() {
        return walletsList.size();
    }

    @Override
    public Object getItem(int position) {
        return walletsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        // A row is inflated and its views cached in the tag only when no recycled row is passed
        // in. Otherwise the holder is taken back from the tag and all fields are overwritten
        // below.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.item_wallet, null);
            holder=new ViewHolder();
            holder.titleName=(TextView)convertView.findViewById(R.id.titleName);

            holder.order_num=(TextView)convertView.findViewById(R.id.order_num);
            holder.price=(TextView)convertView.findViewById(R.id.price);
            holder.time=(TextView)convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        Wallet wallet=walletsList.get(position);
        holder.time.setText(simpleDateString(wallet.getCreateTime()));
        wallet.getTradeType();
        // Positive amounts get an explicit "+" and one color. Negative amounts already carry their
        // minus sign from string concatenation, so -3 shows as "-3" in a second color. Zero gets a
        // third color. Every branch sets a color because a recycled row keeps the last color it
        // was given.
        if(wallet.getTradeMoney()>0){
            holder.price.setText("+"+wallet.getTradeMoney());
            holder.price.setTextColor(Color.parseColor("#bb2506"));
        }else if(wallet.getTradeMoney()<0){
            holder.price.setText(""+wallet.getTradeMoney());
            holder.price.setTextColor(Color.parseColor("#66b520"));
        }else{
            holder.price.setText(""+wallet.getTradeMoney());
            holder.price.setTextColor(Color.parseColor("#363636"));
        }
        holder.titleName.setText(wallet.getTradeTypeChineseName());

        String order_num=wallet.getOrderNum();
        // Null order numbers and those of five characters or fewer show nothing. For example,
        // "12345" is blanked while "123456" shows as 订单号123456. The text is always set so a
        // recycled row does not keep an old number.
        if(order_num==null||order_num.length()<=5){
            holder.order_num.setText("");
        }else{
            holder.order_num.setText("订单号"+order_num);
        }
        return convertView;
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into "MM月dd日 HH:mm", dropping the year and seconds.
     * Null, empty or whitespace-only input returns "" without parsing. Input that fails to parse
     * also returns "" after its stack trace is printed. Both formatters are built anew on each
     * call.
     */
    private String simpleDateString(String dateString){
        String simpleDateStr="";
        if(dateString==null||TextUtils.isEmpty(dateString.trim())){
            return simpleDateStr;
        }
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date date = sdf1.parse(dateString);
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
            simpleDateStr=sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simpleDateStr;
    }
    class ViewHolder{
        TextView nameTv=null;
        TextView order_num=null;
        TextView time=null;
        TextView titleName=null;
        TextView price=null;
        TextView status=null;
    }

}
