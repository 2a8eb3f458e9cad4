/*
 * Decides whether a screen open wins an open reward and plans, per order, at which open count that
 * order's next win falls. draw loads the reward option and raises its open counter. It then asks
 * orderDraw for each order whether this count equals the order's planned release position, and
 * moves that position on for winners through releaseNext. All order options live in the static
 * cacheOrderOptionMap, which draw must fill before orderDraw and releaseNext read it. Afterwards a
 * record of the open and the updated option, with the map serialized back to JSON, are saved.
 */
package com.quatavan.openReward;

import android.util.Log;

import com.google.gson.JsonArray;
import com.quatavan.ad.AdDbManager;
import com.quatavan.ad.Entity.OpenRewardOption;
import com.quatavan.ad.Entity.OpenRewardRecord;
import com.quatavan.ad.Entity.OrderOption;
import com.quatavan.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

public class DrawOpenReward {
	public static final String TAG = "DrawOpenReward";
	
	/** 放弃投放时的投放位置标记 */
	public static final int ABORT_PACKET_RELEASE_AT = -1;

	/**
	 * Order options keyed by order id; draw replaces it with the current option's map, and
	 * releaseNext writes changed options back into it.
	 */
	private static HashMap<String, OrderOption> cacheOrderOptionMap = new HashMap<String, OrderOption>();

	private static AdDbManager adDbManager = AdDbManager.getInstance();

	/**
	 * 订单中奖
	 * 
	 * @param orderId
	 * @param openCount
	 * @param limit
	 * @return 是否中奖
	 */
	public static boolean orderDraw(String orderId, int openCount, int limit) {
		if (openCount <= 0) {
			// 开屏次数须大于0
			return false;
		}
		int currentTime = (int) Math.floor(TimeUtil.currentTimeMillis() / 1000);
		OrderOption option = cacheOrderOptionMap.get(orderId);
		// 无订单内容
		if (option == null || "".equals(option.getOrderId())) {
			return false;
		}
		// 投放间隔为0
		if (option.getReleaseInterval() == 0) {
			return false;
		}
		// 非投接活动期
		if (!(option.getStartTime() <= currentTime && option.getEndTime() >= currentTime)) {
			return false;
		}

		// A release position of 0 means none was planned yet; releaseNext sets one, and the option
		// is read back from the map it stores into.
		if (option.getReleaseAt() == 0) {
			// 尚未规划投放位置，先计算下一场
			releaseNext(option);
			option = cacheOrderOptionMap.get(orderId);
		}

		if (option.getReleaseAt() == ABORT_PACKET_RELEASE_AT) {
			// 已放弃投放
			return false;
		}

		// Wins already recorded today for this order; once they reach the device limit no win is
		// given, and if this open was the planned one, its position is moved to a later open.
		long count = adDbManager.countTodayOpenReward(orderId);
		Log.d(TAG, "packet count/limit is :" + count + "," + limit);
		// 投接次数超出上限
		if (count >= limit) {
			if (openCount == option.getReleaseAt()) {
				// 今日已达上限，重新规划投放位置
				releaseNext(option);
			}
			return false;
		}
		// openCount等于release_at的时间，才触发开红包
		return openCount == option.getReleaseAt();
	}

	/**
	 * 进入下一场次，计算新的投放位置(release_at)并更新轮次
	 */
	private static void releaseNext(OrderOption option) {
		// The position moves into the next round of releaseInterval opens while it still lies
		// before that round's end; otherwise it is just moved one open later. For example,
		// interval 5, round 0 and position 0 give base offset 1 and an offset from 1 to 5, so the
		// position becomes 1 to 5 and the round becomes 1.
		int offset = 0;
		// 周期为1时每次必中，直接顺延一场
		if (option.getReleaseInterval() != 1 && (option.getReleaseRound() + 1) * option.getReleaseInterval() > option.getReleaseAt()) {
			// 下一场开屏偏移量
			int basicOffset = 1;
			// The position was already pushed past the round's start, so the offset begins after
			// it; with interval 5, round 1 and position 7, base offset is 7 % 5 + 1 = 3 and the
			// offset is 3 to 5, giving a new position of 8 to 10 and round 2.
			if (option.getReleaseAt() > option.getReleaseRound() * option.getReleaseInterval()) {
				// 若投放位置已超过本轮起始位置，则从该位置之后开始求偏移量
				Log.d(TAG, "--in 场景2--");
				basicOffset = option.getReleaseAt() % option.getReleaseInterval() + 1;
			}

			// Math.random() is below 1, so the rounded offset lies from basicOffset to
			// releaseInterval inclusive.
			offset = (int) Math.round(Math.random() * (option.getReleaseInterval() - basicOffset)) + basicOffset;// 在 基本偏移量 到 间隔值 之间随机产生偏移量
			Log.d(TAG, "joinPacket offset:" + offset + "，" + "round:" + option.getReleaseRound());
			option.setReleaseAt(option.getReleaseRound() * option.getReleaseInterval() + offset);
			// 下一轮
			option.setReleaseRound(option.getReleaseRound() + 1);
		} else {
			// 周期为1，或投放位置已到达或超出下一轮末尾时，直接顺延一场
			Log.d(TAG, "--in 场景3 或 频率每次必中--");
			// With interval 5, round 1 and position 10, (1 + 1) * 5 is not above 10, so the
			// position becomes 11 and the round becomes 2; interval 1 always takes this branch and
			// wins again on the next open.
			option.setReleaseAt(option.getReleaseAt() + 1);
			// 下一轮
			option.setReleaseRound(option.getReleaseRound() + 1);
		}
		// The same object is written back under its order id so later reads see the new position
		// and round.
		cacheOrderOptionMap.put(option.getOrderId(), option);
	}

	/**
	 * 中奖判断
	 * 
	 * @param accountId
	 * @param openType
	 * @return 是否中奖
	 */
	public static boolean draw(String accountId, int openType) {
		// 默认为非中奖
		boolean hasReward = false;

		OpenRewardOption option = adDbManager.getOpenRewardOption();
		int currentTime = (int) Math.floor(TimeUtil.currentTimeMillis() / 1000);
		// 无红包或已过期
		if (option == null || !option.getHasReward() || !(option.getExpiredTime() >= currentTime)) {
			Log.d(TAG, "无开门红活动");
			return hasReward;
		}
		// 无账号，无需计数
		if (accountId == null) {
			return hasReward;
		}
		// 未含有今开门类型
		if (!option.hasContainType("" + openType)) {
			return hasReward;
		}

		// Points the shared cache at this option's orders so orderDraw and releaseNext work on
		// them.
		cacheOrderOptionMap = option.getOrderOptionsMap();
		if (cacheOrderOptionMap.size() == 0) {
			return hasReward;
		}
		// The open is counted before drawing, so the first open is count 1; the new count is only
		// stored with the option at the end.
		int openCount = option.getOpenCount() + 1;// 先计数
		Log.d(TAG, "----openCount" + option.getOpenCount() + "=>" + openCount);
		// 记录第一个参与的ADId，为"0"表示尚无订单参与
		String firstJoinOrderId = "0";

		for (Map.Entry<String, OrderOption> entry : cacheOrderOptionMap.entrySet()) {
			String orderId = entry.getKey();
			// 广告源上限
			int limit = entry.getValue().getDeviceLimit();
			// 是否中奖
			boolean result = orderDraw(orderId, openCount, limit);
			if (result) {
				// Only the first winning order in the map's iteration order, which a HashMap does
				// not fix, gets a freshly planned position; other winners shift their position by
				// one, so they come up again on the next open.
				if (firstJoinOrderId.equals("0")) {
					// 第一个中奖的订单计算下一场

					// 记录第一个参与的ADId
					firstJoinOrderId = orderId;
					OrderOption tempOption = cacheOrderOptionMap.get(orderId);
					releaseNext(tempOption);
				} else {
					// 其余中奖的订单只偏移一次release_at +1
					OrderOption tempOption = cacheOrderOptionMap.get(orderId);
					// 偏移
					tempOption.setReleaseAt(tempOption.getReleaseAt() + 1);
					cacheOrderOptionMap.put(orderId, tempOption);
				}
				// 中奖
				hasReward = true;
			}
		}

		// save open_reward 日志

		OpenRewardRecord record = new OpenRewardRecord();
		// A record is saved for every open that passes the checks above, won or not, with join
		// order id "0" when no order won; its id is the current time in milliseconds as text.
		record.setId(TimeUtil.currentTimeMillis() + "");
		record.setAccountId(accountId);
		record.setIsUpload("0");

		record.setJoinFromOrderId(firstJoinOrderId);// 记录下第一个参与的ADId

		record.setDateTime(AdDbManager.getTodayStartTime());
		record.setOpenType(openType);
		// 真实的开屏时间
		record.setCreateTime(currentTime);
		// -- 保存open_reward_record日志到数据库
		adDbManager.saveOpenRewardRecord(record, true);

		// -- 保存open_reward配置到数据库
		option.setOpenCount(openCount);
		// 转json 保存到 option 当中
		option.setOrderOptions(cacheOrderOptionMapToJsonArrayString());
		Log.d(TAG, "中奖参数," + openCount + "," + cacheOrderOptionMapToJsonArrayString());
		// The new count and every order's position and round are persisted so the next call
		// resumes the schedule.
		adDbManager.saveOpenRewardOption(option, false);

		return hasReward;
	}

	/**
	 * 返回转为JsonArrayObject的字符串
	 * 
	 * @return 订单配置的JSON数组字符串
	 */
	private static String cacheOrderOptionMapToJsonArrayString() {
		// Each cached order option is turned back into a JSON object and collected into one array
		// string.
		JsonArray ja = new JsonArray();
		for (Map.Entry<String, OrderOption> entry : cacheOrderOptionMap.entrySet()) {
			ja.add(entry.getValue().restore2JsonObject());
		}
		return ja.toString();
	}
}
