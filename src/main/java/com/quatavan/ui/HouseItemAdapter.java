/*
 * Turns a list of string-keyed maps into list rows of zero to four buttons, choosing each row's
 * layout from how many keys its map holds. getItemViewType halves the map size to get the button
 * count. getView inflates the matching layout, labels each button from its house_name key and tags
 * the button with a CurrentBtn that records the row and the key pair. Every button click passes
 * through this adapter's onClick to the InnerItemOnclickListener given at construction.
 */
package com.quatavan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.quatavan.R;

import java.util.HashMap;
import java.util.List;

public class HouseItemAdapter extends BaseAdapter implements
		View.OnClickListener {
	private final static String TAG = "---HouseItemAdapter---";
	/**
	 * Key pairs per button slot: slot i takes its label from NAMES[i] and records IDS[i] in its
	 * CurrentBtn. A row with n buttons uses only the first n pairs.
	 */
	private String[] IDS = new String[] { "house_id1", "house_id2",
			"house_id3", "house_id4" };
	private String[] NAMES = new String[] { "house_name1", "house_name2",
			"house_name3", "house_name4" };

	private List<HashMap<String, Object>> mList;
	private Context mContext;
	private InnerItemOnclickListener mListener;
	/**
	 * Type of the row that getView built most recently.
	 */
	private int currentType;

	/**
	 * The list is kept by reference, so later changes to it appear after notifyDataSetChanged.
	 * mList must be non-null for getCount, and mListener must be non-null once a button is
	 * clicked.
	 */
	public HouseItemAdapter(List<HashMap<String, Object>> mList,
			Context mContext, InnerItemOnclickListener mListener) {
		super();
		this.mList = mList;
		this.mContext = mContext;
		this.mListener = mListener;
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
		// Inflates a new row on every call rather than reusing convertView, then binds it from
		// scratch for this position.
		final int type = getItemViewType(position);

		currentType = type;

		switch (type) {
		// Type 0 covers maps of size 0 or 1. Its layout holds one button that gets a holder but no
		// label, tag or listener, so clicks on it never reach the listener.
		case 0:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_houser_lists_item_num_withoutbtn, null);
			ViewHolderWithoutBtn holderWithoutBtn = new ViewHolderWithoutBtn();
			holderWithoutBtn.btn = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_withoutbtn_1);
			convertView.setTag(holderWithoutBtn);
			break;
		case 1:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_houser_lists_item_num_with1btn, null);
			ViewHolderWith1Btn holderWith1Btn = new ViewHolderWith1Btn();
			holderWith1Btn.btn1 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with1btn_1);
			convertView.setTag(holderWith1Btn);
			// The tag records the row position and the key strings, not the values they map to, so
			// a listener can look up the values in that row's map.
			holderWith1Btn.btn1.setTag(new CurrentBtn(position, IDS[0],
					NAMES[0]));
			// Labels are cast to String, so each name key must map to a String or to null.
			holderWith1Btn.btn1
					.setText((String) mList.get(position).get(NAMES[0]));
			holderWith1Btn.btn1.setOnClickListener(this);
			break;
		case 2:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_houser_lists_item_num_with2btn, null);
			ViewHolderWith2Btn holderWith2Btn = new ViewHolderWith2Btn();
			holderWith2Btn.btn1 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with2btn_1);
			holderWith2Btn.btn2 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with2btn_2);
			convertView.setTag(holderWith2Btn);
			holderWith2Btn.btn1.setTag(new CurrentBtn(position, IDS[0],
					NAMES[0]));
			holderWith2Btn.btn2.setTag(new CurrentBtn(position, IDS[1],
					NAMES[1]));
			holderWith2Btn.btn1
					.setText((String) mList.get(position).get(NAMES[0]));
			holderWith2Btn.btn2
					.setText((String) mList.get(position).get(NAMES[1]));
			holderWith2Btn.btn1.setOnClickListener(this);
			holderWith2Btn.btn2.setOnClickListener(this);
			break;
		case 3:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_houser_lists_item_num_with3btn, null);
			ViewHolderWith3Btn holderWith3Btn = new ViewHolderWith3Btn();
			holderWith3Btn.btn1 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with3btn_1);
			holderWith3Btn.btn2 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with3btn_2);
			holderWith3Btn.btn3 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with3btn_3);
			convertView.setTag(holderWith3Btn);
			holderWith3Btn.btn1.setTag(new CurrentBtn(position, IDS[0],
					NAMES[0]));
			holderWith3Btn.btn2.setTag(new CurrentBtn(position, IDS[1],
					NAMES[1]));
			holderWith3Btn.btn3.setTag(new CurrentBtn(position, IDS[2],
					NAMES[2]));
			holderWith3Btn.btn1
					.setText((String) mList.get(position).get(NAMES[0]));
			holderWith3Btn.btn2
					.setText((String) mList.get(position).get(NAMES[1]));
			holderWith3Btn.btn3
					.setText((String) mList.get(position).get(NAMES[2]));
			holderWith3Btn.btn1.setOnClickListener(this);
			holderWith3Btn.btn2.setOnClickListener(this);
			holderWith3Btn.btn3.setOnClickListener(this);
			break;
		case 4:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_houser_lists_item_num_with4btn, null);
			ViewHolderWith4Btn holderWith4Btn = new ViewHolderWith4Btn();
			holderWith4Btn.btn1 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with4btn_1);
			holderWith4Btn.btn2 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with4btn_2);
			holderWith4Btn.btn3 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with4btn_3);
			holderWith4Btn.btn4 = (Button) convertView
					.findViewById(R.id.houser_lists_item_num_with4btn_4);
			convertView.setTag(holderWith4Btn);
			holderWith4Btn.btn1.setTag(new CurrentBtn(position, IDS[0],
					NAMES[0]));
			holderWith4Btn.btn2.setTag(new CurrentBtn(position, IDS[1],
					NAMES[1]));
			holderWith4Btn.btn3.setTag(new CurrentBtn(position, IDS[2],
					NAMES[2]));
			holderWith4Btn.btn4.setTag(new CurrentBtn(position, IDS[3],
					NAMES[3]));
			holderWith4Btn.btn1
					.setText((String) mList.get(position).get(NAMES[0]));
			holderWith4Btn.btn2
					.setText((String) mList.get(position).get(NAMES[1]));
			holderWith4Btn.btn3
					.setText((String) mList.get(position).get(NAMES[2]));
			holderWith4Btn.btn4
					.setText((String) mList.get(position).get(NAMES[3]));
			holderWith4Btn.btn1.setOnClickListener(this);
			holderWith4Btn.btn2.setOnClickListener(this);
			holderWith4Btn.btn3.setOnClickListener(this);
			holderWith4Btn.btn4.setOnClickListener(this);
			break;
		}

		// A type above 4, which comes from a map with ten or more entries, matches no case, and
		// the convertView that was passed in is returned unchanged.
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Each button needs an id key and a name key, so integer division halves the map size. A
		// map with house_id1, house_name1, house_id2 and house_name2 has size 4 and gives type 2,
		// the two-button layout; size 5 also gives 2.
		return mList.get(position).size() / 2;
	}

	/**
	 * Tag carried by each labelled button. Its fields are package-private, so only code in this
	 * package can read them.
	 */
	public static final class CurrentBtn {
		int position;
		String id;
		String name;

		public CurrentBtn(int position, String id, String name) {
			this.position = position;
			this.id = id;
			this.name = name;
		}
	}

	public static final class ViewHolderWithoutBtn {
		Button btn;
	}

	/**
	 * Holders are stored as the row view's tag. Each holder has four button slots, but getView
	 * fills only as many as the row type requires.
	 */
	public static final class ViewHolderWith1Btn {
		Button btn1;
		Button btn2;
		Button btn3;
		Button btn4;
	}

	public static final class ViewHolderWith2Btn {
		Button btn1;
		Button btn2;
		Button btn3;
		Button btn4;
	}

	public static final class ViewHolderWith3Btn {
		Button btn1;
		Button btn2;
		Button btn3;
		Button btn4;
	}

	public static final class ViewHolderWith4Btn {
		Button btn1;
		Button btn2;
		Button btn3;
		Button btn4;
	}

	@Override
	public void onClick(View v) {
		mListener.innerItemClick(v);
	}

	/**
	 * Implemented by the list's owner to receive clicks on the buttons of any row.
	 */
	interface InnerItemOnclickListener {
		public void innerItemClick(View v);
	}

}
