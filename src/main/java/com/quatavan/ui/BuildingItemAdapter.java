/*
 * Supplies a list view with one row per map in the given list, each row showing that map's
 * "building_name" value in a text view. A row is inflated once per position and kept in a
 * position-keyed cache, with a holder stored as the view's tag so that later calls skip the view
 * lookup.
 */
package com.quatavan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavan.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 *  反应小区列表的 Adapter
 * */

public class BuildingItemAdapter extends BaseAdapter {
    private Context mContext;
    private List<HashMap<String,Object>> mList;
    /**
     * Maps each position to the row view built for it; entries are only added here.
     */
    private Map<Integer,View> viewCache=new HashMap<>();

    public BuildingItemAdapter(Context context, List<HashMap<String,Object>> list){
        this.mContext = context;
        this.mList = list;
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        View view;
        // A position seen before gets back its stored view and holder, and convertView is not
        // used, so the text is rebound on that same view.
        if(viewCache.get(position)==null){
            view= LayoutInflater.from(mContext).inflate(R.layout.layout_houser_lists_item,null);
            viewHolder=new ViewHolder(view);
            view.setTag(viewHolder);
            viewCache.put(position, view);
        }else{
            view=viewCache.get(position);
            viewHolder=(ViewHolder) view.getTag();
        }
        HashMap<String,Object> hashMap = mList.get(position);
        // The value is cast to String, so a non-string value under this key throws
        // ClassCastException.
        viewHolder.textView.setText((String)hashMap.get("building_name"));
        return  view;
    }
    class  ViewHolder{
        TextView  textView;
        public ViewHolder(View convertView){
            textView = (TextView)convertView.findViewById(R.id.houser_lists_item);
        }
    }
}
