/*
 * Builds the byte frames sent over the serial link to the SMC532 reader module, and holds the
 * command and mode byte values placed in them. Each frame built here starts with 0x55, 0xAA, then
 * a length byte, an engine byte and 0xFF, and ends with 0x00 and a closing 0xFF after the payload.
 * Both SMC532 classes poll for cards with the three-argument sendCMD, using READ_MODE and
 * READ_CARD_ASK.
 */
package com.quatavan.base.smartfire;

public class ProtocolPackage {

	public static final byte COE_QUET = (byte) 0x00;// 云端通信停止
	public static final byte COE_COM_SET = (byte) 0x01;// 设置云端
	public static final byte COE_COM_RESPOND = (byte) 0x02;// 设置通信模式回复
	public static final byte SETCOM = (byte) 0x17;// 设置串口
	public static final byte Enter_READER = 1;// 设置模块为读卡模式
	public static final byte Enter_P2P = 2;// 设置模块为P2P模式
	public static final byte Enter_MUX1 = 3;// 设置模块为MUX1模式
	public static final byte Enter_MUX2 = 4;// 设置模块为MUX2模式
	public static final byte Enter_Emulation = 5;// 设置模块为卡片模拟模式
	// --------------------------------------------- mode type ----------------------------------------
	public static final byte READ_MODE = (byte) 0x10;// 读卡模式
	public static final byte P2P_MODE = (byte) 0x12;// P2P模式
	public static final byte CARD_SIMULATION_MODE = (byte) 0x11;// 卡模拟模式
	public static final byte MUX_MODE = (byte) 0x16;// MUX模式
	public static final byte SET_MODE = (byte) 0x13;// 设置模块为某种模式
	public static final byte SETMODE_STATUS = (byte) 0x14;// 设置模块模式状态回复
	public static final byte QUES_MODE = (byte) 0x25;// 休眠

	/**
	 * Used as the code byte, with READ_MODE as the engine byte, in the polling frame that both
	 * SMC532 classes send every 500 ms.
	 */
	public static final byte READ_CARD_ASK = (byte) 0x24;// 读卡指令
	public static final byte WRITE_CARD_ASK = (byte) 0x26;// 写卡指令
	public static final byte READ_CARD_RESPOND = (byte) 0x25;// 读卡回复
	public static final byte WRITE_CARD_RESPOND = (byte) 0x27;// 写卡回复

	public static final byte READ_KEY_ASK = (byte) 0x22;// 读密钥
	public static final byte READ_KEY_RESPOND = (byte) 0x23;// 读密钥回复

	// ---------------------------------------------- IO control ------------------------------------

	public static final byte IO_CONTROL = (byte) 0x15;// IO 口控制检测
	// --------------------------------------------- MUX protocol ----------------------------------------
	public static final byte MUX_SETREAD = (byte) 1;// MUX设置到读卡模式
	public static final byte MUX_SETMUX1 = (byte) 2;// MUX设置到MUX1模式
	public static final byte MUX_SETMUX2 = (byte) 3;// MUX设置到MUX2模式
	public static final byte MUX_RSPOND = (byte) 4;// MUX回复
	public static final byte MUX_REPORTCARD = (byte) 5;// MUX报送卡片信息
	public static final byte MUX_REPORTP2P = (byte) 6;// P2P数据报送
	// --------------------------------------------- P2P protocol ------------------------------------------
	public static final byte P2P_LINK_STATE = (byte) 2;// 设置P2P模式下联机状态
	public static final byte P2P_SEND_ASK = (byte) 3;// 设置模块发送数据命令
	public static final byte P2P_SEND_RESPOND = (byte) 4;// 模块发送数据回复
	public static final byte P2P_DATA_RECEIVED = (byte) 5;// 模块接收到数据回复请求

	/**
	 * Frame with no code byte: n payload bytes give n + 7 bytes in all, and the length byte is n +
	 * 2. An empty payload yields 55 AA 02 engine FF 00 FF, and a null data array throws
	 * NullPointerException.
	 */
	public byte[] sendCMD(byte dataengine, byte[] data) {
		byte[] sendcmdb = new byte[2 + 5 + data.length];
		sendcmdb[0] = 0x55;
		sendcmdb[1] = -86;// 0xAA
		sendcmdb[2] = (byte) (2 + data.length);
		sendcmdb[3] = dataengine;
		sendcmdb[4] = (byte) 0xFF;
		for (int i = 0; i < data.length; i++) {
			sendcmdb[5 + i] = data[i];
		}
		sendcmdb[5 + data.length] = 0;
		sendcmdb[6 + data.length] = (byte) 0xFF;
		return sendcmdb;
	}

	/**
	 * Like the two-argument form, but a code byte sits before the payload, so the frame is n + 8
	 * bytes and the length byte is n + 4. The 7-byte payload used by the card readers gives a
	 * 15-byte frame with length byte 11.
	 */
	public byte[] sendCMD(byte dataengine, byte code, byte[] data) {
		byte[] sendcmdb = new byte[2 + 6 + data.length];
		sendcmdb[0] = 0x55;
		sendcmdb[1] = -86;// 0xAA
		sendcmdb[2] = (byte) (4 + data.length);
		sendcmdb[3] = dataengine;
		sendcmdb[4] = (byte) 255;
		sendcmdb[5] = code;
		for (int i = 0; i < data.length; i++) {
			sendcmdb[6 + i] = data[i];
		}
		sendcmdb[6 + data.length] = 0;
		sendcmdb[7 + data.length] = (byte) 0xFF;
		return sendcmdb;
	}

	/**
	 * These fixed eight bytes equal sendCMD(SET_MODE, (byte) 3, new byte[0]), since 0x13 is
	 * SET_MODE.
	 */
	public byte[] setRestart() {
		return new byte[] { 0x55, -86, (byte) 0x04, 0x13, (byte) 0xFF, 0x03, 0x00, (byte) 0xFF };
	}

	/**
	 * Same eight-byte shape as setRestart, with ret in the engine slot and dataengine in the code
	 * slot, matching sendCMD(ret, dataengine, new byte[0]).
	 */
	public byte[] sendInit(byte ret, byte dataengine) {
		return new byte[] { 0x55, -86/* 0xAA */, 0x04, ret, -1, dataengine, 0x00, -1 };
	}

	/**
	 * Places ret in slot 3 and code in slot 5 of the same eight-byte frame.
	 */
	public byte[] sendInit(byte ret, byte code, byte dataengine) {
		return new byte[] { 0x55, -86/* 0xAA */, 0x04, ret, -1, code, 0x00, -1 };
	}
}
